// Stand-in for the GarriDor SDK's settings store (the SDK is not served here): reads the
// properties files that AdIdFetchTask.AdIdPersister writes into the app's files, where each
// value is stored as "value,type tag".
package com.co.garridor.sdk;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class DexUpdater {
	private static final String PROPERTIES_FILE = "shallweadad.properties";

	public static Properties loadProperties(Context context, String fileName) {
		Properties props = new Properties();
		try (FileInputStream fis = context.openFileInput(fileName)) {
			props.load(fis);
		} catch (IOException e) {
			// no file yet: no properties
		}
		return props;
	}

	public static String readPropertyValue(Context context, String key) {
		String stored = loadProperties(context, PROPERTIES_FILE).getProperty(key);
		if (stored == null) {
			return null;
		}
		int tag = stored.lastIndexOf(',');
		return tag < 0 ? stored : stored.substring(0, tag);
	}
}
