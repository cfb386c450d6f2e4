// Stand-in for the GarriDor SDK's entry point (the SDK is not served here and no ad network is
// reached): there is nothing to set up.
package com.co.garridor.sdk.api;

import android.content.Context;

public class GarriDor {
	public static void initialize(Context context) {
	}
}
