/*
 * Robolectric tests of the first-run jobs: permissions at start, setting the master password,
 * logging in, and the session timeout. Each test builds the activity under test directly and
 * drives it through inherited helpers that answer dialogs by button, type into fields and advance
 * the main looper in simulated milliseconds, so delays and timeouts are checked at their edges.
 * Activities are never chained by themselves. A test reads the intent one activity started and
 * builds the next activity from it, or feeds a result back with receiveResult.
 */
package kr.norrario.acm;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.manager.SecurityAdvisor;
import kr.norrario.acm.activity.Intro;
import kr.norrario.acm.activity.Login;
import kr.norrario.acm.activity.Main;
import kr.norrario.acm.activity.SetPassword;

/** Jobs 1-4: start, setting the master password, logging in, the session timeout. */
public class StartAndLoginTest extends AcmTestCase {

	@Test
	public void startAsksForPermissionsAndOpensLoginOnceGranted() {
		// No grantPermissions call precedes this build, so Intro first shows the req_nes_perm
		// dialog and requests nothing until that dialog is accepted.
		Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
		assertDialog(string(R.string.req_nes_perm));
		answer(BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
		// The result calls below must reuse this request code 12345 and the same three
		// permissions.
		assertEquals(12345, request.requestCode);
		assertEquals(3, request.requestedPermissions.length);
		// Taking this intent here means the assertNull checks below see only starts that come
		// later.
		nextStarted(intro); // the system's permission screen

		// denied: asks again, Login does not open
		intro.onRequestPermissionsResult(12345, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
		// One denied entry out of three is enough to show the dialog again, and a further second
		// of looper time still starts nothing.
		assertTrue(dialog().isShowing());
		idleFor(1000);
		assertNull(nextStarted(intro));

		grantPermissions();
		// Here {0, 0, 0} is three PERMISSION_GRANTED values, and the permissions are also granted
		// in the environment beforehand.
		intro.onRequestPermissionsResult(12345, request.requestedPermissions, new int[] {0, 0, 0});
		idleFor(400);
		// Login opens between 400 and 600 ms after the grant: nothing has started at 400 ms, and
		// Login has by 600 ms.
		assertNull(nextStarted(intro));
		idleFor(200);
		assertEquals(Login.class.getName(), nextStarted(intro).getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	@Test
	public void startWithPermissionsGrantedOpensLoginAfterHalfASecond() {
		grantPermissions();
		Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
		idleFor(500);
		assertEquals(Login.class.getName(), nextStarted(intro).getComponent().getClassName());
	}

	@Test
	public void setPasswordChecksLengthAndMatchThenSavesAfterTheDialog() {
		grantPermissions();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// With no password stored, Login starts SetPassword for a result. SetPassword is built
		// from that same intent so its result can be routed back to Login.
		Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(SetPassword.class.getName(), started.getComponent().getClassName());

		SetPassword setPassword = Robolectric.buildActivity(SetPassword.class, started).setup().get();
		assertDialog(string(R.string.set_password_info));
		answer(BUTTON_POSITIVE);
		EditText first = setPassword.findViewById(R.id.et_set_password);
		EditText repeat = setPassword.findViewById(R.id.et_repeat_password);

		// Next on the first field: too short keeps it there, four characters move on
		type(first, "123");
		first.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertDialog(string(R.string.set_password_four_more_digits));
		answer(BUTTON_POSITIVE);
		type(first, "1234");
		first.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		// Four characters is the shortest length accepted: "123" brings the four-more-digits
		// dialog and keeps the focus, while "1234" moves the focus to the repeat field.
		assertTrue(repeat.hasFocus());

		type(repeat, "123");
		click(setPassword.findViewById(R.id.btn_confirm));
		// The repeat field gets the same length check on Confirm before the two entries are
		// compared.
		assertDialog(string(R.string.set_password_four_more_digits));
		type(repeat, "1235");
		repeat.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// "1235" passes the length check but differs from "1234", so the mismatch dialog shows.
		assertDialog(string(R.string.not_match_password));
		type(repeat, "1234");
		click(setPassword.findViewById(R.id.btn_confirm));
		assertDialog(string(R.string.success_to_registered_password));
		// Nothing is stored while the success dialog is open; the password is saved only when that
		// dialog is answered.
		assertFalse(SecurityAdvisor.getInstance().isActive(app));
		answer(BUTTON_POSITIVE);
		assertTrue(SecurityAdvisor.getInstance().isEnabled(app, "1234"));
		assertTrue(setPassword.isFinishing());
	}

	@Test
	public void leavingSetPasswordAsksThenClosesLoginWithResult100() {
		grantPermissions();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
		SetPassword setPassword = Robolectric.buildActivity(SetPassword.class, started).setup().get();
		answer(BUTTON_POSITIVE);

		setPassword.onBackPressed();
		assertDialog(string(R.string.not_set_password));
		answer(BUTTON_NEGATIVE);
		assertFalse(setPassword.isFinishing());
		setPassword.onBackPressed();
		answer(BUTTON_POSITIVE);
		assertTrue(setPassword.isFinishing());
		// Result code 100 marks leaving without a password, and Login finishes when it receives
		// that code.
		assertEquals(100, shadowOf(setPassword).getResultCode());

		shadowOf(login).receiveResult(started, 100, null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginOpensMainForTheRightPasswordAndResetsForAWrongOne() throws Exception {
		grantPermissions();
		// A stored password makes Login show its password field instead of starting SetPassword.
		SecurityAdvisor.getInstance().setEnabled(app, "1234");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		EditText field = login.findViewById(R.id.et_appstart_password);
		SeekBar bar = login.findViewById(R.id.sb_target);

		// a slide that stops short of 90 snaps back
		type(field, "0000");
		// A slide to 90 is released and snaps back to 0, while a slide to 95 triggers the password
		// check.
		slide(bar, 90);
		assertEquals(0, bar.getProgress());
		slide(bar, 95);
		idleFor(100);
		assertEquals(string(R.string.incorrect_password), toast());
		// A wrong password clears the field, resets the bar to 0 and starts nothing.
		assertEquals("", field.getText().toString());
		assertEquals(0, bar.getProgress());
		assertNull(nextStarted(login));

		// Enter slides the bar to the end
		type(field, "1234");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// Polls in real time, up to 200 times 10 ms, until the bar reaches 100 after the Enter
		// key-up.
		for (int i = 0; i < 200 && bar.getProgress() < 100; i++) {
			Thread.sleep(10);
		}
		idleFor(200);
		assertEquals(Main.class.getName(), nextStarted(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	private static void slide(SeekBar bar, int progress) {
		// Sets the position and then calls the listener's release callback, as a finger lifting
		// would, before running the looper.
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
	}

	@Test
	@Config(instrumentedPackages = "kr.norrario.acm.activity") // its clock is then the looper's
	public void resumingMoreThanTenMinutesAfterThePauseGoesToLogin() {
		Main main = startMain();
		ActivityController<Main> controller = mainController;
		controller.pause();
		// A pause of exactly 600000 ms is not a timeout, but 600001 ms is, so the bound is
		// strictly more than ten minutes.
		idleFor(10 * 60 * 1000);
		controller.resume();
		idle();
		assertNull("exactly 10 minutes is not yet a timeout", nextStarted(main));

		controller.pause();
		idleFor(10 * 60 * 1000 + 1);
		controller.resume();
		idle();
		assertEquals(Login.class.getName(), nextStarted(main).getComponent().getClassName());
		assertTrue(main.isFinishing());

		// the Main that the next login opens stays open
		Intent fromLogin = new Intent(app, Main.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// This mirrors how Login opens Main, with the FLAG_ACTIVITY_SINGLE_TOP flag.
		Main next = Robolectric.buildActivity(Main.class, fromLogin).setup().get();
		idle();
		assertNull(nextStarted(next));
		assertFalse(next.isFinishing());
	}
}
