/*
 * Fetches the Google advertising id on a background thread. On the main thread, a non-null result
 * goes to AdIdPersister, which writes it into the private properties file under
 * "key_google_ad_id". setListener must be called before the task runs, or onPostExecute has no
 * persister to call. The stored form is the id, a comma and a type tag.
 */
package com.co.garridor.sdk.util;

import android.content.Context;
import android.os.AsyncTask;

import com.co.garridor.sdk.DexUpdater;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public final class AdIdFetchTask extends AsyncTask {
	private AdIdPersister listener;
	private Context context;

	public static final class AdIdPersister {
		private final Context context;

		AdIdPersister(Context context) {
			this.context = context;
		}

		public void saveAdId(String adId) {
			L.ee("adid = " + adId);

			String key = "key_google_ad_id";

			// String.valueOf would turn a null id into "null", but onPostExecute only calls this
			// with a non-null id.
			String value = String.valueOf(adId);

			// type tag stored after the value
			int type = 0;

			// adId is declared as String, so a non-null id always gets tag 1: an id "abc" is
			// stored as "abc,1".
			if (adId instanceof String) {
				type = 1;
			} else if (((Object) adId) instanceof Integer) {
				type = 2;
			} else if (((Object) adId) instanceof Long) {
				type = 3;
			} else if (((Object) adId) instanceof Boolean) {
				type = 4;
			}

			String fileName = "shallweadad.properties";

			// The existing properties are loaded first so that other keys survive when the file is
			// rewritten.
			Properties props = DexUpdater.loadProperties(context, fileName);

			props.setProperty(key, value + "," + type);

			FileOutputStream fos = null;

			try {
				// MODE_PRIVATE replaces the file with the full property set, and write errors are
				// swallowed, so the caller gets no sign of them.
				fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				props.store(fos, "");
			} catch (FileNotFoundException e) {

			} catch (IOException e) {

			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {

				}
			}
		}
	}

	public AdIdFetchTask(Context context) {
		this.context = context;
	}

	private String fetchAdId() {
		String adId = null;
		try {
			// getAdvertisingIdInfo blocks on Play services, which is why it is called from
			// doInBackground and not on the main thread.
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			adId = adInfo.getId();
		} catch (IOException e) {
			// Every failure, including a VerifyError, returns null, so onPostExecute saves
			// nothing.
			return null;
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return null;
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
			return null;
		} catch (VerifyError e) {
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return adId;
	}

	public final void setListener(AdIdPersister adIdPersister) {
		this.listener = adIdPersister;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return fetchAdId();
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);
		// a failed lookup gives no id, and nothing is stored for it
		if (result != null) {
			this.listener.saveAdId((String) result);
		}
	}
}
