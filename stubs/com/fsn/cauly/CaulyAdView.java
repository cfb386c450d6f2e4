// Stand-in for Cauly's banner view (the Cauly SDK is not served here and no ad network is
// reached): a plain placeholder that names the network and fetches nothing.
package com.fsn.cauly;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class CaulyAdView extends TextView {
	private CaulyAdInfo adInfo = null;
	private CaulyAdViewListener listener = null;

	public CaulyAdView(Context context) {
		super(context);
		setText("Cauly");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0));
		setTextColor(Color.WHITE);
	}

	public void setAdInfo(CaulyAdInfo adInfo) {
		this.adInfo = adInfo;
	}

	/**
	 * Never called here; Cauly's view reports each ad.
	 */
	public void setAdViewListener(CaulyAdViewListener listener) {
		this.listener = listener;
	}

	public void destroy() {
		listener = null;
	}
}
