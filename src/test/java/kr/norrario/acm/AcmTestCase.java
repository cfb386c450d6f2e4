/*
 * Serves as the base for every test here: each test starts from a fresh application with the app's
 * static state reset, and Main is reached as it would be after login with the master password
 * 1234. The helpers act on the UI as a user would and then run the main looper with idle, so
 * posted work, fragment changes and dialogs are in place before the next assertion. Views are
 * found by fragment tag and id, and dialogs, toasts and started intents are read back through
 * Robolectric's shadows.
 */
package kr.norrario.acm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.manager.AccountManager;
import app.manager.SecurityAdvisor;
import app.model.Account;
import kr.norrario.acm.activity.Main;
import kr.norrario.acm.activity.SessionTimeoutActivity;

/** Drives the app as a person would: real activities, views and dialogs under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public abstract class AcmTestCase {
	protected Application app;
	protected ActivityController<Main> mainController;

	@Before
	public void resetApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the app keeps these in statics, which outlive one test's application
		setStatic(AccountManager.class, "instance", null);
		// Resets the recorded last activity time. With the AccountManager singleton cleared above,
		// the next getInstance builds a manager on this test's application and database.
		setStatic(SessionTimeoutActivity.class, "lastActiveTime", 0L);
		// Empties Main's shared stack of open progress dialogs, which the Drive failure test waits
		// on to drain.
		Main.progressDialogs.clear();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// getDeclaredField also finds private fields. setAccessible lets the write through, and a
		// null target sets the static value.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected void grantPermissions() {
		// Grants storage and phone state permissions up front, so the app finds them already
		// granted.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
	}

	/** The state after the master password was set and the user logged in: Main on its first tab. */
	protected Main startMain() {
		grantPermissions();
		// Sets 1234 as the master password; the password change test checks its current password
		// against this value.
		SecurityAdvisor.getInstance().setEnabled(app, "1234");
		// setup() takes Main through create, start and resume. The controller is kept so tests can
		// pause, resume or destroy Main later.
		mainController = Robolectric.buildActivity(Main.class).setup();
		idle();
		return mainController.get();
	}

	protected static void idle() {
		// Runs every task already due on the main looper, without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		// Moves the main looper's clock forward by millis and runs what falls due, for delayed
		// work and timed windows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static void click(View view) {
		// performClick runs the listener at once, and idle then runs what the listener posted.
		view.performClick();
		idle();
	}

	protected static void type(EditText field, String text) {
		field.setText(text);
		idle();
	}

	protected void addAccount(String name, String id, String password, String url, String memo, boolean favorite) {
		// Writes straight through AccountManager, without going through the add page.
		AccountManager.getInstance(app).add(new Account(name, id, password, url, memo, favorite));
	}

	protected static AlertDialog dialog() {
		// Returns the latest dialog shown, even one already answered, so tests read it right after
		// the action that should open it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("a dialog", dialog);
		return dialog;
	}

	protected static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Taps a button of the open dialog (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
	protected static void answer(int which) {
		// The button's click closes the dialog and runs its listener; idle inside click runs what
		// that listener posts.
		click(dialog().getButton(which));
	}

	protected static void assertDialog(String message) {
		assertEquals(message, dialogMessage());
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String string(int id) {
		return app.getString(id);
	}

	protected static Fragment fragment(Main main, String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	protected static <T extends View> T view(Main main, String tag, int id) {
		// Throws a NullPointerException when no fragment has that tag.
		return fragment(main, tag).getView().findViewById(id);
	}

	protected static String title(Main main, String tag) {
		return ((TextView) view(main, tag, R.id.tv_title)).getText().toString();
	}

	/** The names a list shows, in order. */
	protected static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Joins the names with commas and no spaces; an empty adapter gives "".
			names.append(i == 0 ? "" : ",").append(((Account) list.getAdapter().getItem(i)).name);
		}
		return names.toString();
	}

	protected static void tapItem(ListView list, int position) {
		// The row view is built fresh for the click, and the position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	protected static Intent nextStarted(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
