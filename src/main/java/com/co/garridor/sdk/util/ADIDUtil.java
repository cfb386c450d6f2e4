/*
 * Supplies the Google advertising id from a cached property, and starts a background fetch when
 * the cached value is missing or invalid. getGoogleAdId never waits: on a miss it returns an empty
 * string now, and the fetched id is stored for later calls.
 */
package com.co.garridor.sdk.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.co.garridor.sdk.DexUpdater;

public class ADIDUtil {
	public static boolean checkGooglePlayServiceEnabled() {
		try {
			// This only checks that the Play services ad id class can be loaded, not that the
			// services are present on the device.
			Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

			return true;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e("GARRIDOR", "Google-play-services_lib를 찾을 수 없습니다. ");
		}

		return false;
	}

	private static boolean checkInvalidGoogleAdId(String adId) {
		// A true result means the cached value cannot be used and a new fetch is started.
		if (adId == null || adId.equals("") || adId.startsWith("Connection") || adId.indexOf("Google") >= 0 || adId.indexOf("AndroidManifest.xml") >= 0) {
			return true;
		}
		else {
			return false;
		}
	}

	public static String getGoogleAdId(Context context) {
		Context applicationContext = context.getApplicationContext();

		try {
			String adIdProp = DexUpdater.readPropertyValue(applicationContext, "key_google_ad_id");

			if (!checkInvalidGoogleAdId(adIdProp)) {
				return adIdProp;
			} else {
				requestGoogleId(applicationContext);
			}
		} catch (Exception e) {

		}

		return "";
	}

	private static void requestGoogleId(Context context) {
		AdIdFetchTask fetchTask = new AdIdFetchTask(context);
		fetchTask.setListener(new AdIdFetchTask.AdIdPersister(context));

		// From API 11 on, the thread pool executor lets the fetch run alongside other AsyncTasks
		// instead of queuing on the serial default executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			fetchTask.execute();
		}
	}
}
