/*
 * A logging helper whose logcat output is switched on by an "enable=1" entry in log.pro under the
 * app's external storage folder, read once when the class loads. Every call, logged or not, also
 * adds a tagged line to an in-memory history, which the crash report reads and resetList clears.
 */
package com.co.garridor.sdk.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class L {
	public static boolean flag;

	private static ArrayList<String> logHistory = new ArrayList<String>();

	public static final String TAG = "GarriDor";

	static {
		// Any failure, such as a missing file or unreadable storage, leaves flag false; the folder
		// is created if it does not exist.
		FileInputStream fis = null;
		try {
			File logRoot = new File(Environment.getExternalStorageDirectory(), com.co.garridor.sdk.config.Config.EXTERNAL_DIR_NAME);
			if (!logRoot.exists()) {
				logRoot.mkdir();
			}

			File logFile = new File(logRoot, "log.pro");

			fis = new FileInputStream(logFile);

			Properties props = new Properties();
			props.load(fis);

			String item = "Log is not enabled";
			if ("1".equals(props.getProperty("enable"))) {
				flag = true;
				item = "Log is enabled";
			}

			Log.v(TAG, item);
		} catch (Exception e) {
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				L.printStackTrace(e);
			}
		}
	}

	public static void d(String message) {
		if (flag) {
			Log.d(TAG, message);
		}
		logHistory.add("[DEBUG] " + message);
	}

	public static void d(String message, Class<?> tag) {
		if (flag) {
			Log.d(TAG, "[" + tag.getSimpleName() + "] " + message);
		}
		logHistory.add("[DEBUG] " + message);
	}

	public static void e(String message) {
		if (flag) {
			// e writes at verbose level and ee at error level, but both tag the history entry as
			// [ERROR].
			Log.v(TAG, message);
		}
		logHistory.add("[ERROR] " + message);
	}

	public static void ee(String message) {
		if (flag) {
			Log.e(TAG, message);
		}
		logHistory.add("[ERROR] " + message);
	}

	public static ArrayList<String> getLogData() {
		// Returns the live list, not a copy, so callers see later entries and lose what resetList
		// clears.
		return logHistory;
	}

	public static void printStackTrace(Throwable u) {
		if (flag) {
			Log.w(TAG, "", u);
		}
		// Only the message is stored, and it is null for a throwable that has none.
		logHistory.add(u.getMessage());
	}

	public static void resetList() {
		logHistory.clear();
	}

	public static void v(String message) {

		if (flag) {
			Log.v(TAG, message);
		}
		logHistory.add("[VERBOSE] " + message);
	}

	public static void w(String message) {
		if (flag) {
			Log.w(TAG, message);
		}
		logHistory.add("[WARNING] " + message);
	}
}
