// Stand-in for the GarriDor banner (the GarriDor ad SDK is not served here and no ad network is
// reached): a plain placeholder that names the network and fetches nothing.
package com.co.garridor.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class GarriDorBanner extends TextView {
	public GarriDorBanner(Context context) {
		super(context);
		setText("GarriDor");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
		setTextColor(Color.WHITE);
	}
}
