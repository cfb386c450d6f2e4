// Stand-in for Kakao AdFit's banner view (the AdFit SDK is not served here and no ad network is
// reached): a plain placeholder that names the network and fetches nothing.
package com.kakao.adfit.ads.ba;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.kakao.adfit.ads.AdListener;

public class BannerAdView extends TextView {
	private String clientId = null;
	private AdListener listener = null;

	public BannerAdView(Context context) {
		super(context);
		setText("AdFit");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x4D));
		setTextColor(Color.BLACK);
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Stored only, never called; AdFit's view reports loads and failures.
	 */
	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** The placeholder is already shown; there is no network to ask. */
	public void loadAd() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		listener = null;
	}
}
