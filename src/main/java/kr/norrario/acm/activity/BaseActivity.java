/*
 * Places one ad banner in the R.id.layout_banner container and runs a cache cleanup tied to a
 * stored timestamp. showRandomBanner clears any current banner through removeAds and then picks a
 * provider. The Adfit and Cauly failure listeners each call removeAds and switch to the other
 * provider. The banner fields and bannerContainer are the shared state that removeAds tears down,
 * so each show method must assign its field for a later removal to find it. onResume runs the
 * weekly cleanup through isCacheExpired, which reads the preference that saveClearTime writes.
 */
package kr.norrario.acm.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RelativeLayout;

import com.co.garridor.sdk.GarriDorBanner;
import com.co.garridor.sdk.api.GarriDor;
import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyAdViewListener;
import com.fsn.cauly.Logger;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;

import app.util.UiUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import kr.norrario.acm.R;

/**
 * Base screen that keeps at most one ad banner in R.id.layout_banner. On every resume it also
 * deletes GarriDor cache files, at most once every 7 days.
 */
public class BaseActivity extends SessionTimeoutActivity {

	/**
	 * At most one of the three banner fields is expected to be non-null at a time, because
	 * showRandomBanner and both failure listeners call removeAds before showing a new banner.
	 */
	private GarriDorBanner shallWeBanner = null;
	private BannerAdView adfitBanner = null;
	private CaulyAdView caulyBanner = null;
	/**
	 * Assigned by each show method from R.id.layout_banner and null until the first banner is
	 * shown, which is why removeAds checks it before detaching.
	 */
	private RelativeLayout bannerContainer = null;



	/**
	 * Example: a last clear on Jan 28 12:00 gives a next clear on Feb 4 12:00, since adding to
	 * DAY_OF_MONTH rolls over the month end.
	 */
	private Calendar getNextClearDate() {
		Date lastCleared = this.getLastClearDate();
		Calendar nextClear = Calendar.getInstance();
		nextClear.setTime(lastCleared);
		nextClear.add(Calendar.DAY_OF_MONTH, 7); // 7일 뒤

		return nextClear;
	}

	private Date getLastClearDate() {
		SharedPreferences prefs = this.getSharedPreferences("ACM", Context.MODE_PRIVATE);
		long ts = prefs.getLong("LAST_GARRIDOR_CLEAR_CACHE", 0);
		// A stored 0 means no clear was ever recorded, so it records now and the first 7-day
		// window starts at first use rather than counting as already expired.
		if (ts == 0) { // first time
			Date lastCleared = Calendar.getInstance().getTime();
			this.saveClearTime();
			return lastCleared;
		}

		return new Date(ts);
	}

	private boolean isCacheExpired() {
		Calendar today = Calendar.getInstance();
		Calendar nextClear = this.getNextClearDate();

		// Strictly after, so at the exact instant of the next clear date nothing is deleted yet.
		if (today.after(nextClear)) {
			return true;
		}

		return false;
	}

	private void clearExpiredCache() {
		//쉘위애드 캐시를 1주일마다 한번 씩 지운다
		if (this.isCacheExpired()) {
			File appCacheDir = this.getApplicationContext().getCacheDir();
			// Walks the parent of the cache directory, not the cache directory itself. Every
			// top-level entry of the app's data directory is checked against "GarriDor".
			File dataDir = new File(appCacheDir.getParent());
			if (dataDir.exists()) {
				for (String name : dataDir.list()) {
					UiUtils.deleteIfPathContains(new File(dataDir, name), "GarriDor");
				}
			}
			// Saved even when no entry matched, so the next cleanup is again 7 days away.
			this.saveClearTime();
		}
	}

	/**
	 * Each banner is detached from the container before its fields are dropped; the GarriDor
	 * banner gets no destroy call here, only removal.
	 */
	private void removeAds() {
		if (this.shallWeBanner != null) {
			if (this.bannerContainer != null) {
				this.bannerContainer.removeView(this.shallWeBanner);
			}
			this.shallWeBanner = null;
		}
		
		if (this.adfitBanner != null) {
			if (this.bannerContainer != null) {
				this.bannerContainer.removeView(this.adfitBanner);
			}
			this.adfitBanner.destroy();
			this.adfitBanner = null;
		}
		
		if (this.caulyBanner != null) {
			if (this.bannerContainer != null) {
				this.bannerContainer.removeView(this.caulyBanner);
			}
			this.caulyBanner.destroy();
			this.caulyBanner = null;
		}		
	}


	private void saveClearTime() {
		long now = Calendar.getInstance().getTimeInMillis();

		SharedPreferences.Editor editor = this.getSharedPreferences("ACM", Context.MODE_PRIVATE).edit();

		editor.putLong("LAST_GARRIDOR_CLEAR_CACHE", now);
		// commit writes synchronously, so the new timestamp is stored before isCacheExpired next
		// reads it.
		editor.commit();
	}
	
	
	private void showCaulyBanner() {
		Logger.setLogLevel(Logger.LogLevel.None);
		CaulyAdInfo adInfo = new CaulyAdInfoBuilder("YOUR_CAULY_APP_CODE").effect("RightSlide").bannerHeight("Fixed").build();
		this.caulyBanner = new CaulyAdView(this);
		this.caulyBanner.setAdInfo(adInfo);	
		this.caulyBanner.setAdViewListener(new CaulyAdViewListener() {
			
			@Override
			public void onShowLandingScreen(CaulyAdView adView) {}
			
			@Override
			public void onReceiveAd(CaulyAdView adView, boolean isChargeableAd) {}
			
			@Override
			public void onFailedToReceiveAd(CaulyAdView adView, int errorCode, String errorMsg) {
				// On failure the Cauly banner is torn down and Adfit is tried; Adfit's failure
				// listener does the reverse, so the two keep alternating while both fail.
				BaseActivity.this.removeAds();
				BaseActivity.this.showAdfitBanner();				
			}
			
			@Override
			public void onCloseLandingScreen(CaulyAdView adView) {}
		});
		// Looked up here as well because this method is also reached from the Adfit failure
		// listener, not only from showRandomBanner.
		this.bannerContainer = this.findViewById(R.id.layout_banner);
		this.bannerContainer.addView(this.caulyBanner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
	}
	
	
	private void showAdfitBanner() {
		this.bannerContainer = this.findViewById(R.id.layout_banner);
		this.adfitBanner = new BannerAdView(this);
		this.adfitBanner.setClientId("YOUR_ADFIT_CLIENT_ID");
		this.adfitBanner.setAdListener(new AdListener() {
			
			@Override
			public void onAdLoaded() {
			}
			
			@Override
			public void onAdFailed(int errorCode) {
				BaseActivity.this.removeAds();
				BaseActivity.this.showCaulyBanner();
			}
			
			@Override
			public void onAdClicked() {				
			}
		});
		this.bannerContainer.addView(this.adfitBanner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
		// The ad is requested only after the view is attached to the container.
		this.adfitBanner.loadAd();		
	}

	
	private void showShallWeBanner() {
		GarriDor.initialize(this);
		this.bannerContainer = this.findViewById(R.id.layout_banner);
		this.shallWeBanner = new GarriDorBanner(this);
		this.bannerContainer.addView(this.shallWeBanner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
	}
	
	
	protected void showRandomBanner() {
		this.removeAds();
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		// nextInt(2) yields 0 or 1, choosing between Adfit and Cauly.
		int num = random.nextInt(2);
		switch (num) {
		case 0:		
			this.showAdfitBanner();
			break;
		case 1:
			this.showCaulyBanner();
			break;
		case 2:
			this.showShallWeBanner();
			break;
		}
	}

	
	@Override
	protected void onDestroy() {
		// Releases the Adfit and Cauly views before the activity is torn down.
		this.removeAds();
		super.onDestroy();
	}
	
	
	@Override
	protected void onPause() {	
		super.onPause();
		// Only the Adfit banner is paused and resumed with the activity; the other banners get no
		// lifecycle calls here.
		if (this.adfitBanner != null) {
			this.adfitBanner.pause();
		}
	}
	
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after super.onResume, which may already have finished this activity on session
		// timeout; the cleanup still runs in that case.
		this.clearExpiredCache();		
		if (this.adfitBanner != null) {
			this.adfitBanner.resume();
		}
	}
}
