/*
 * Loads the standard scroll banner class through the dex class loader, then builds it and adds it
 * to the owner on the main thread. run stores the class in owner.clazz before posting, and the
 * posted step reads that field and fills owner.banner. Reflection errors, a missing class or a
 * null loader end the work with a printed or logged message and no view.
 */
package com.co.garridor.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;

import com.co.garridor.sdk.util.L;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

final class ScrollBannerLoadRunnable implements Runnable {
	final GarriDorScrollBanner owner;

	private final GarriDorScrollBanner.GarriDorListener listener;

	ScrollBannerLoadRunnable(GarriDorScrollBanner owner, GarriDorScrollBanner.GarriDorListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			// The loader is checked first, because loadClass below would otherwise be called on
			// null.
			if (com.co.garridor.sdk.DexLoader.getDexClassLoader(owner.context) == null) {
				Log.e("", "ClassLoader is null");
				L.e("ClassLoader is null");
				return;
			}
			owner.clazz = com.co.garridor.sdk.DexLoader.getDexClassLoader(owner.context).loadClass("com.garridor.sdk.ext.scrollbanner.GarriDorScrollBanner");

			// Construction and addView are posted to the main Looper, since the view hierarchy may
			// only change on the UI thread.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// The loaded class must expose a public Context constructor, and the cast
						// needs it to implement the wrapper interface.
						Constructor<?> constructor = owner.clazz.getConstructor(new Class[] { Context.class });
						owner.banner = (GarriDorScrollBanner.wrapperScrollBannerWork) constructor.newInstance(new Object[] { owner.context });
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (InstantiationException e) {
						e.printStackTrace();
					}
					// construction failed above: there is no banner to show
					if (owner.banner == null) {
						return;
					}
					// A null loader at this point also skips the show step, leaving the built
					// banner unattached.
					if (com.co.garridor.sdk.DexLoader.getDexClassLoader(owner.context) == null) {
						Log.e("", "ClassLoader is null");
						L.e("ClassLoader is null");
						return;
					}

					try {
						// The returned layout is added as a child of the owner, and listener goes
						// to the banner unchanged.
						LinearLayout main = owner.banner.showScrollBanner(listener);
						owner.addView(main);

					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}

				}
			});

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
