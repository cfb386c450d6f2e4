/*
 * Acts as an uncaught exception handler that sends a text report by mail on the first crash, then
 * passes the crash to the handler that was the default when it was created. getHandler builds one
 * shared instance and records that it was requested. The report holds OS and device details, the
 * network operator, the ad id, a logcat dump and the L history, followed by the stack trace of the
 * exception and of each cause. The mail class is loaded by name from the dex class loader and used
 * through WrapperSender.
 */
package com.co.garridor.sdk.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class GarriDorUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * The handler that was the default when the singleton was built; crashes end by being passed
	 * to it.
	 */
	private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

	private Context mContext;

	private Class<?> clazz;

	/**
	 * isAdded becomes true on the first getHandler call and stays true, and isUncaughtException
	 * marks that a report has already been tried.
	 */
	private static boolean isAdded;
	private static boolean isUncaughtException;

	private static GarriDorUncaughtExceptionHandler handler = null;

	private GarriDorUncaughtExceptionHandler(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
		mContext = context;
		mUncaughtExceptionHandler = uncaughtExceptionHandler;
		isUncaughtException = false;
	}

	private String capitalize(String str) {

		if ((str == null) || (str.length() == 0)) {
			return "";
		}
		char first = str.charAt(0);
		if (Character.isUpperCase(first)) {
			return str;
		}
		else {
			// Only the first character is upper-cased, so "acme one" becomes "Acme one".
			return Character.toUpperCase(first) + str.substring(1);
		}
	}

	private String getDeviceName() {
		try {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			// The maker is not repeated when the model already starts with it: "acme" with "acme
			// one" gives "Acme one", while "acme" with "Z1" gives "Acme Z1".
			if (model.startsWith(manufacturer)) {
				return capitalize(model);
			}
			else {
				return capitalize(manufacturer) + " " + model;
			}
		} catch (Exception e) {

		}
		return "";
	}

	public static GarriDorUncaughtExceptionHandler getHandler(Context context) {
		// The first context and default handler are kept, and later calls reuse them and ignore
		// their context argument.
		if (handler == null) {
			handler = new GarriDorUncaughtExceptionHandler(context, Thread.getDefaultUncaughtExceptionHandler());
		}
		isAdded = true;
		return handler;
	}

	private StringBuilder getLogcat() {
		StringBuilder log = new StringBuilder();
		Process process = null;
		try {
			// logcat -d dumps the current log buffer and exits, so the read loop ends when the
			// output ends.
			process = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 4096);
			String line;
			String separator = System.getProperty("line.separator");
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line);
				log.append(separator);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// ends logcat and closes its streams
			if (process != null) {
				process.destroy();
			}
		}
		return log;
	}

	private int getNetworkOperator(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String operator = tm.getNetworkOperator();

			// An empty operator gives 0; otherwise the MCC+MNC digits are parsed as one number, so
			// "45005" gives 45005, and any service or parse error also gives 0.
			if (operator == null || "".equals(operator))
				return 0;

			return Integer.parseInt(operator);
		} catch (Exception e) {

		}

		return 0;
	}

	private String getStackTrace(Throwable e) {
		final Writer result = new StringWriter();
		try {
			result.append("OS : " + Build.VERSION.RELEASE + "\n");
			result.append("Model : " + getDeviceName() + "\n");
			result.append("Operator : " + getNetworkOperator(mContext) + "\n");
			result.append("App Version : 7\n");
			// This may start an ad id fetch if none is cached; the report gets whatever value is
			// cached at this moment.
			result.append("GoogleAdId : " + ADIDUtil.getGoogleAdId(mContext) + "\n");
			result.append("Logcat : " + getLogcat() + "\n");

			ArrayList<String> logData = L.getLogData();

			for (String log : logData) {
				result.append(log + "\n");
			}

			result.append("-----------------------------\n");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		final PrintWriter printWriter = new PrintWriter(result);

		// Prints the throwable and then each of its causes in turn, all into the same writer as
		// the header.
		while (e != null) {
			e.printStackTrace(printWriter);
			e = e.getCause();
		}

		final String stacktraceAsString = result.toString();
		printWriter.close();
		return stacktraceAsString;
	}

	public static boolean getUncaughtException() {
		return isUncaughtException;
	}

	public static boolean isAdded() {
		return isAdded;
	}

	/**
	 * Lets callers set or clear the once-only report flag, and returns the value it was given.
	 */
	public static boolean setUncaughtException(boolean value) {
		isUncaughtException = value;
		return value;
	}

	@Override
	public void uncaughtException(Thread thread, final Throwable throwable) {
		synchronized(this) {
			// Only the first crash is reported; later ones skip the report and go straight to the
			// previous handler.
			if (!isUncaughtException) {
				isUncaughtException = true;
				try {
					// With no loader the mail class cannot be loaded, so the crash goes to the
					// previous handler at once, and the return skips the second handoff at the
					// end.
					if (com.co.garridor.sdk.DexLoader.getDexClassLoader(mContext) == null) {
						Log.e("", "ClassLoader is null");
						L.e("ClassLoader is null");
						mUncaughtExceptionHandler.uncaughtException(thread, throwable);
						return;
					}
					this.clazz = com.co.garridor.sdk.DexLoader.getDexClassLoader(mContext).loadClass("com.garridor.sdk.ext.util.GMailSender");

					final GarriDorUncaughtExceptionHandler self = this;

					// the report goes out on its own thread, and the default handler waits for it
					Thread reportThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The loaded sender class needs a public (String, String)
								// constructor and must implement WrapperSender.
								Constructor<?> constructor = self.clazz.getConstructor(new Class[] { String.class, String.class });
								WrapperSender sender = (WrapperSender) constructor.newInstance(new Object[] { "crash.reports@mail.example", "PASSWORD_PLACEHOLDER" });

								sender.wrapperSendMail("log", getStackTrace(throwable), "crash.reports@mail.example", "crash.reports@mail.example");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					// join holds the crashing thread until the mail attempt finishes, so the
					// previous handler is called only after the report has been tried.
					reportThread.start();
					reportThread.join();

				} catch (ClassNotFoundException e1) {
					e1.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached after a report attempt, or when one was already made, so these paths also end in
		// the previous handler.
		mUncaughtExceptionHandler.uncaughtException(thread, throwable);
	}

	/**
	 * The contract the dynamically loaded mail class must meet: a cmd string, the report body, and
	 * the to and from addresses.
	 */
	public interface WrapperSender {
		void wrapperSendMail(String cmd, String body, String to, String from);

	}
}
