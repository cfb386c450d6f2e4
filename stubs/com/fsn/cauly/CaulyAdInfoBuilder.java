// Stand-in for Cauly's ad settings builder (the Cauly SDK is not served here).
package com.fsn.cauly;

public class CaulyAdInfoBuilder {
	private final String appCode;
	private String effect = null;
	private String bannerHeight = null;

	public CaulyAdInfoBuilder(String appCode) {
		this.appCode = appCode;
	}

	public CaulyAdInfoBuilder effect(String effect) {
		this.effect = effect;
		return this;
	}

	public CaulyAdInfoBuilder bannerHeight(String bannerHeight) {
		this.bannerHeight = bannerHeight;
		return this;
	}

	public CaulyAdInfo build() {
		return new CaulyAdInfo(appCode, effect, bannerHeight);
	}
}
