// Stand-in for the GarriDor scroll banner (the SDK is not served here): the container that
// ScrollBannerLoadRunnable fills with the banner of the downloaded ad code.
package com.co.garridor.sdk.api;

import android.content.Context;
import android.widget.LinearLayout;

public class GarriDorScrollBanner extends LinearLayout {
	final Context context;
	Class<?> clazz;
	wrapperScrollBannerWork banner;

	public GarriDorScrollBanner(Context context) {
		super(context);
		this.context = context;
	}

	public interface GarriDorListener {
	}

	public interface wrapperScrollBannerWork {
		LinearLayout showScrollBanner(GarriDorListener listener);
	}
}
