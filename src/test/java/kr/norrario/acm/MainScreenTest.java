/*
 * Checks Main's shell around the pages: the lock button, switching bottom bar tabs with Back
 * handling, and the ad banner with the weekly clearing of the GarriDor_cache folder. Each test
 * starts from startMain, and the lifecycle steps use the controller kept by AcmTestCase.
 */
package kr.norrario.acm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fsn.cauly.CaulyAdView;
import com.kakao.adfit.ads.ba.BannerAdView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import kr.norrario.acm.activity.Login;
import kr.norrario.acm.activity.Main;

/** Jobs 20-22: lock, tabs and Back, the ad banner. */
public class MainScreenTest extends AcmTestCase {

	@Test
	public void lockGoesBackToLogin() {
		Main main = startMain();
		click(main.findViewById(R.id.layout_bottombar_btn_lock));
		// Lock starts Login and finishes Main.
		assertEquals(Login.class.getName(), nextStarted(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	private static boolean selected(Main main, int tab) {
		// A tab counts as selected when the back image inside its bottom bar button is visible.
		return main.findViewById(tab).findViewById(R.id.iv_bottombar_btn_back).getVisibility() == View.VISIBLE;
	}

	@Test
	public void tabsSwitchAndBackLeavesSubPagesFirst() throws Exception {
		Main main = startMain();
		assertTrue(selected(main, R.id.layout_bottombar_btn_main));
		click(main.findViewById(R.id.layout_bottombar_btn_favor));
		assertEquals(string(R.string.fovor), title(main, "Favor"));
		assertTrue(selected(main, R.id.layout_bottombar_btn_favor));
		assertFalse(selected(main, R.id.layout_bottombar_btn_main));
		click(main.findViewById(R.id.layout_bottombar_btn_setting));
		assertEquals(string(R.string.setting), title(main, "Setting"));
		click(main.findViewById(R.id.layout_bottombar_btn_main));
		assertEquals(string(R.string.main), title(main, "AccountList"));
		// Switching tabs back and forth leaves one back stack entry, not one per tap.
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

		click(view(main, "AccountList", R.id.btn_titlebar_right));
		// Back on a sub page pops it and shows the list again, without finishing Main.
		main.onBackPressed();
		idle();
		assertNull(fragment(main, "AddAccount"));
		assertEquals(string(R.string.main), title(main, "AccountList"));
		assertFalse(main.isFinishing());
		Thread.sleep(400); // Main ignores a second Back within 300 ms

		// on a tab: the first Back only warns; after 2 s it warns again; two within 2 s exit
		ShadowToast.reset();
		main.onBackPressed();
		assertEquals(string(R.string.back_button_press_again), toast());
		// Moves the clock on 2000 ms, so the first warning's window has run out and the next Back
		// warns afresh.
		idleFor(2000);
		// Resetting the toasts makes sure the next assertion sees only what this Back shows.
		ShadowToast.reset();
		main.onBackPressed();
		assertEquals(string(R.string.back_button_press_again), toast());
		assertFalse(main.isFinishing());
		// This Back follows the warning with no clock advance, inside the window, so Main
		// finishes.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void oneBannerGoesWithTheScreenAndOldGarriDorCacheIsCleared() {
		Main main = startMain();
		RelativeLayout banner = main.findViewById(R.id.layout_banner);
		// Exactly one ad view is placed, of either banner type, and its text is expected to match
		// that type.
		assertEquals(1, banner.getChildCount());
		View ad = banner.getChildAt(0);
		assertTrue(ad instanceof BannerAdView || ad instanceof CaulyAdView);
		String network = ad instanceof BannerAdView ? "AdFit" : "Cauly";
		assertEquals(network, ((TextView) ad).getText().toString());

		File cache = new File(app.getCacheDir().getParentFile(), "GarriDor_cache");
		assertTrue(cache.mkdirs());
		// One day is 86,400,000 ms; the clearing times stored below are 6 and 8 days back.
		long day = 24L * 60 * 60 * 1000;
		app.getSharedPreferences("ACM", 0).edit().putLong("LAST_GARRIDOR_CLEAR_CACHE", System.currentTimeMillis() - 6 * day).commit();
		// Six days after the last clearing, the resume keeps the folder.
		mainController.pause().resume();
		assertTrue("cleared less than a week ago", cache.exists());
		app.getSharedPreferences("ACM", 0).edit().putLong("LAST_GARRIDOR_CLEAR_CACHE", System.currentTimeMillis() - 8 * day).commit();
		// Eight days after, the resume deletes the folder, while the banner stays the same single
		// view.
		mainController.pause().resume();
		assertFalse(cache.exists());
		assertEquals(1, banner.getChildCount());
		assertEquals(ad, banner.getChildAt(0));

		// Destroying Main removes the banner from its container.
		mainController.pause().stop().destroy();
		assertEquals(0, banner.getChildCount());
	}
}
