// Stand-in for the GarriDor no-fill scroll banner (the SDK is not served here): the container
// that ForFinalScrollBannerLoadRunnable fills with the banner of the downloaded ad code.
package com.co.garridor.sdk.api;

import android.content.Context;
import android.widget.LinearLayout;

public class GarriDorScrollBannerForFinal extends LinearLayout {
	final Context context;
	Class<?> clazz;
	GarriDorScrollBanner.wrapperScrollBannerWork banner;

	public GarriDorScrollBannerForFinal(Context context) {
		super(context);
		this.context = context;
	}
}
