/*
 * Holds one account's fields. AccountDatabase stores each text field encrypted and stores favorite
 * as 1 or 0.
 */
package app.model;

public class Account
{
	/** 계정명 */
	public String name;
	/** 아이디 */
	public String id;
	/** 비밀번호 */
	public String password;
	/** URL */
	public String url;
	/** 메모 */
	public String memo;
	/** 즐겨찾기 여부 */
	public boolean favorite;
	
	public Account()
	{
		
	}
	
	public Account(String name, String id, String password, String url, String memo, boolean favorite)
	{
		this.name = name;
		this.id = id;
		this.password = password;
		this.url = url;
		this.memo = memo;
		this.favorite = favorite;
	}
}
