package app.model;

/**
 * Plain holder with public fields. Both flags default to false.
 */
public class AccountOption
{
	/** 명칭 */
	public String label;
	/** 표시 여부 */
	public boolean visible;
	/** 활성화 여부 */
	public boolean enabled;
}
