// Stand-in for the GarriDor SDK's loader of downloaded ad code (the SDK is not served here):
// with no ad network there is no downloaded code, so there is no class loader for it.
package com.co.garridor.sdk;

import android.content.Context;

public class DexLoader {
	public static ClassLoader getDexClassLoader(Context context) {
		return null;
	}
}
