/*
 * Drives the Settings tab: changing the master password, local backup and restore, sharing and
 * deleting the backup file, resetting all data, the app info and guide pager, and the Drive backup
 * and restore paths. settings() starts Main, opens the tab and stores Main in the main field that
 * confirmRow and the other helpers read, so each test calls it first. Local backups live in one
 * file, acm_backup, in the app's external files folder. Drive failures are forced by swapping the
 * fragment's DriveHelper for one whose server answers from a queue and then reports offline.
 */
package kr.norrario.acm;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.manager.AccountDatabase;
import app.manager.AccountManager;
import app.manager.SecurityAdvisor;
import app.util.AesUtil;
import app.util.DriveHelper;
import kr.norrario.acm.activity.Login;
import kr.norrario.acm.activity.Main;
import kr.norrario.acm.activity.SetPassword;
import kr.norrario.acm.fragment.SettingFragment;
import kr.norrario.acm.widget.pager.InfoPagerView;

/** Jobs 10-19: everything on the Settings tab. */
public class SettingsTest extends AcmTestCase {
	/**
	 * Set by settings(), and null until then.
	 */
	private Main main;

	private Main settings() {
		main = startMain();
		click(main.findViewById(R.id.layout_bottombar_btn_setting));
		assertEquals(string(R.string.setting), title(main, "Setting"));
		return main;
	}

	/** Taps a Settings row and answers its warning with Yes. */
	private void confirmRow(int id) {
		// Each row used with this raises a warning first, and Yes goes ahead; the dialog that
		// follows is left open for the test to read.
		click(view(main, "Setting", id));
		answer(BUTTON_POSITIVE);
	}

	private File backupFile() {
		// Points at the local backup, a single SQLite file in the external files folder.
		return new File(app.getExternalFilesDir(null), "acm_backup");
	}

	@Test
	public void changePasswordChecksTheCurrentOneAndTheNewOnesRules() {
		addAccount("구글메일", "gid", "gpw", "", "", false);
		settings();
		click(view(main, "Setting", R.id.btn_change_password));
		EditText current = view(main, "ChangePassword", R.id.et_current_password);
		EditText fresh = view(main, "ChangePassword", R.id.et_set_new_password);
		EditText repeat = view(main, "ChangePassword", R.id.et_repeat_password);
		View change = view(main, "ChangePassword", R.id.btn_titlebar_right);

		// Each row holds the current, new and repeat text and the message expected, with 1234 as
		// the real current password. In the second row both new and repeat are three characters
		// long, and the new password's message is the one shown.
		String[][] refused = {
				{"0000", "abcd", "abcd", "현재 비밀번호가 동일하지 않습니다."},
				{"1234", "abc", "abc", "신규 비밀번호가 잘못되었습니다. 4자 이상 입력해주십시오."},
				{"1234", "abcd", "abc", "비밀번호 확인이 잘못되었습니다. 4자 이상 입력해주십시오."},
				{"1234", "abcd", "abce", "신규 비밀번호가 동일하지 않습니다."}};
		for (String[] attempt : refused) {
			type(current, attempt[0]);
			type(fresh, attempt[1]);
			type(repeat, attempt[2]);
			click(change);
			assertDialog(attempt[3]);
			answer(BUTTON_POSITIVE);
			// A refused change leaves 1234 as the password.
			assertTrue(SecurityAdvisor.getInstance().isEnabled(app, "1234"));
		}
		// Only the repeat field changes here: the other fields still hold 1234 and abcd from the
		// last row.
		type(repeat, "abcd");
		// The done key on the repeat field submits the change just as the title bar button does.
		repeat.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertDialog("비밀번호가 변경되었습니다.");
		answer(BUTTON_POSITIVE);
		assertNull(fragment(main, "ChangePassword"));

		// A fresh Login checks the new password: abcd is entered and the seek bar is set to 100.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.et_appstart_password)).setText("abcd");
		SeekBar bar = login.findViewById(R.id.sb_target);
		bar.setProgress(100);
		// Runs what Login posted over the next 100 ms before the started activity is read.
		idleFor(100);
		assertEquals(Main.class.getName(), nextStarted(login).getComponent().getClassName());
		// Accounts stored before the change still read back after reload.
		AccountManager.getInstance(app).reload();
		assertEquals("gid", AccountManager.getInstance(app).findByName("구글메일").id);
	}

	@Test
	public void backupWritesTheEncryptedFileAndRestoreBringsTheAccountsBack() throws Exception {
		addAccount("구글메일", "gid", "gpw", "url", "memo", true);
		settings();
		confirmRow(R.id.btn_restore);
		assertDialog(string(R.string.backup_file_not_exist));
		// with no backup at hand, a restore fails and keeps the accounts
		assertFalse(AccountManager.getInstance(app).restoreLocal());
		assertFalse(AccountManager.getInstance(app).restoreDrive());
		assertNotNull(AccountManager.getInstance(app).findByName("구글메일"));

		// a folder in the backup's place: the copy fails, and the backup says so
		File inTheWay = new File(backupFile(), "in-the-way");
		// A folder with a child sits where the backup file goes, so writing the file fails;
		// deleting the child first lets the folder itself be deleted.
		assertTrue(inTheWay.mkdirs());
		confirmRow(R.id.btn_backup);
		assertDialog(string(R.string.backup_current_failed));
		assertTrue(inTheWay.delete() && backupFile().delete());

		confirmRow(R.id.btn_backup);
		assertDialog(string(R.string.backup_current_successful));
		// The backup is itself a SQLite file with the same ACCOUNT table, its values encrypted as
		// in the live database.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(backupFile().getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor cursor = db.rawQuery("SELECT NAME, ID FROM ACCOUNT", null)) {
			assertTrue(cursor.moveToFirst());
			// The same text and key give the same ciphertext, so the stored value can be compared
			// with a fresh encryption.
			assertEquals(AesUtil.encrypt("구글메일", "AES"), cursor.getString(0));
			assertEquals(AesUtil.encrypt("gid", "AES"), cursor.getString(1));
		}

		// The live store is emptied and given a different account, so the checks below can tell a
		// restore that replaces from one that merges.
		AccountManager.getInstance(app).clearAll();
		addAccount("later", "", "", "", "", false);
		confirmRow(R.id.btn_restore);
		assertDialog(string(R.string.restore_backup_success));
		assertNotNull(AccountManager.getInstance(app).findByName("구글메일"));
		assertNull(AccountManager.getInstance(app).findByName("later"));
		// The list page shows only the restored account, and its favourite flag comes back too.
		click(main.findViewById(R.id.layout_bottombar_btn_main));
		ListView list = view(main, "AccountList", R.id.lv_account_list);
		assertEquals("구글메일", names(list));
		assertTrue(AccountManager.getInstance(app).findByName("구글메일").favorite);
	}

	@Test
	public void restoreReadsAnOlderPlainTextBackup() {
		settings();
		// The backup's folder may not exist yet, and openOrCreateDatabase needs it to.
		backupFile().getParentFile().mkdirs();
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(backupFile(), null)) {
			// Builds an older backup form: the same table, but with plain text values.
			db.execSQL("CREATE TABLE ACCOUNT (_ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL, ID TEXT, PASSWORD TEXT, URL TEXT, MEMO TEXT, IS_FAVOR INT)");
			db.execSQL("INSERT INTO ACCOUNT (NAME, ID, PASSWORD, URL, MEMO, IS_FAVOR) VALUES (?, ?, ?, ?, ?, ?)",
					new Object[] {"옛날계정", "oldid", "oldpw", "", "", 0});
		}
		confirmRow(R.id.btn_restore);
		assertDialog(string(R.string.restore_backup_success));
		click(main.findViewById(R.id.layout_bottombar_btn_main));
		assertEquals("옛날계정", names(view(main, "AccountList", R.id.lv_account_list)));
		// Plain text values come through as they are, so a restore also accepts unencrypted rows.
		assertEquals("oldpw", AccountManager.getInstance(app).findByName("옛날계정").password);
	}

	@Test
	public void sendSharesTheBackupThroughTheFileProvider() {
		settings();
		// Before any backup exists, send reports the missing file.
		click(view(main, "Setting", R.id.btn_send_backup_file));
		assertDialog(string(R.string.backup_file_not_exist));
		answer(BUTTON_POSITIVE);

		confirmRow(R.id.btn_backup);
		click(view(main, "Setting", R.id.btn_send_backup_file));
		// With a backup present, send opens a chooser around an ACTION_SEND intent.
		Intent chooser = nextStarted(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		// The file is offered as a content URI under the app's FileProvider authority, not as a
		// file path.
		assertEquals("kr.norrario.acm.fileprovider", stream.getAuthority());
		assertTrue(stream.getPath().endsWith("/acm_backup"));
	}

	@Test
	public void deleteRemovesTheBackup() {
		settings();
		confirmRow(R.id.btn_backup);
		assertTrue(backupFile().exists());
		confirmRow(R.id.btn_delete_backup_file);
		// By the time its success dialog shows, the file is already gone.
		assertDialog(string(R.string.delete_backup));
		assertFalse(backupFile().exists());
		answer(BUTTON_POSITIVE);
		confirmRow(R.id.btn_delete_backup_file);
		// A second delete, with no file left, ends in the error message.
		assertDialog(string(R.string.delete_backup_error));
	}

	@Test
	public void resetRemovesAccountsBackupsAndThePassword() {
		addAccount("구글메일", "gid", "gpw", "", "", false);
		settings();
		confirmRow(R.id.btn_backup);
		confirmRow(R.id.btn_reset_all_data);
		// Reset shows a success dialog, and Yes sends the user to Login and finishes Main.
		assertDialog(string(R.string.reset_all_data_success));
		answer(BUTTON_POSITIVE);
		assertEquals(Login.class.getName(), nextStarted(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
		// The accounts and the local backup are both gone.
		assertTrue(AccountManager.getInstance(app).getAccounts().isEmpty());
		assertFalse(backupFile().exists());

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// A fresh Login now starts SetPassword for a result, since no master password is set.
		Intent next = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(SetPassword.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void appInfoShowsTheVersionName() {
		settings();
		click(view(main, "Setting", R.id.btn_app_info));
		// The dialog text is the app's version name after Application Ver.
		assertDialog("Application Ver.1.0");
	}

	@Test
	public void guideShowsFourPagesAndClosesByButtonOrBack() {
		settings();
		// The guide is added to the Setting fragment's root view as its last child, which is how
		// it is found below.
		ViewGroup root = (ViewGroup) fragment(main, "Setting").getView();
		click(view(main, "Setting", R.id.btn_backup_file_guide));
		InfoPagerView guide = (InfoPagerView) root.getChildAt(root.getChildCount() - 1);
		// The guide's viewPager, indicator and closeButton are read as fields.
		assertEquals(4, guide.viewPager.getAdapter().getCount());
		// texts collects the text the pager shows, which on opening includes the front page title.
		assertTrue(texts(guide.viewPager).contains(string(R.string.bri_front_title)));
		guide.viewPager.setCurrentItem(3, false); // page 0 leaves the pager
		idle();
		assertTrue(texts(guide.viewPager).contains(string(R.string.bri_send_msg)));
		assertFalse(texts(guide.viewPager).contains(string(R.string.bri_front_title)));
		// The indicator marks only the current page: dot 3 on, dot 0 off.
		assertTrue(guide.indicator.getChildAt(3).isSelected());
		assertFalse(guide.indicator.getChildAt(0).isSelected());
		click(guide.closeButton);
		// The close button removes the guide from the root.
		assertEquals(-1, root.indexOfChild(guide));

		click(view(main, "Setting", R.id.btn_backup_file_guide));
		guide = (InfoPagerView) root.getChildAt(root.getChildCount() - 1);
		// Back with the guide open closes the guide only, and Main stays open.
		main.onBackPressed();
		assertEquals(-1, root.indexOfChild(guide));
		assertFalse(main.isFinishing());
	}

	private static String texts(ViewGroup group) {
		// Walks the tree depth first, adding each TextView's text and a newline and searching
		// nested groups in turn; views of neither kind add nothing.
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView) {
				texts.append(((TextView) child).getText()).append('\n');
			} else if (child instanceof ViewGroup) {
				texts.append(texts((ViewGroup) child));
			}
		}
		return texts.toString();
	}

	@Test
	public void driveBackupAndRestoreStartTheGoogleSignIn() throws Exception {
		settings();
		Fragment setting = fragment(main, "Setting");
		// Drive backup starts Google sign-in with request code 7777.
		confirmRow(R.id.btn_google_drive_backup);
		assertEquals(7777, pendingRequestCode(setting));
		Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
		assertTrue(signIn.getComponent().getClassName().startsWith("com.google.android.gms.auth"));
		// A cancelled result delivered to Main reaches the fragment, which reports it with a
		// toast.
		shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent());
		idle();
		assertTrue(toast().startsWith("Unable to Google sign in."));

		confirmRow(R.id.btn_google_drive_restore);
		// Restore uses its own request code, 8888, and also starts an activity for a result.
		assertEquals(8888, pendingRequestCode(setting));
		assertNotEquals(null, shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void driveFailuresAreShownAndCloseTheProgress() throws Exception {
		settings();
		// Uses a concurrent queue because the requests may execute off the test thread while the
		// test adds answers.
		Queue<String> answers = new ConcurrentLinkedQueue<>();
		MockHttpTransport server = new MockHttpTransport() {
			@Override
			public LowLevelHttpRequest buildRequest(String method, String url) {
				return new MockLowLevelHttpRequest(url) {
					@Override
					public LowLevelHttpResponse execute() throws IOException {
						String answer = answers.poll();
						// Once the queued answers run out, every request fails with IOException
						// offline, and that message ends up in the toast.
						if (answer == null) throw new IOException("offline");
						return new MockLowLevelHttpResponse().setContentType("application/json").setContent(answer);
					}
				};
			}
		};
		// The fragment's private driveHelper is replaced, so the runs need no sign-in.
		Field driveHelper = SettingFragment.class.getDeclaredField("driveHelper");
		driveHelper.setAccessible(true);
		// This client has no credentials and no application name.
		driveHelper.set(fragment(main, "Setting"), new DriveHelper(new Drive.Builder(server, new GsonFactory(), null).build()));

		String lookupFailed = string(R.string.google_drive_error_lookup_fail);
		String none = "{\"files\":[]}";
		// each run: the row, the message it ends with, the server's answers before it goes offline
		Object[][] runs = {
				{R.id.btn_google_drive_backup, lookupFailed},
				{R.id.btn_google_drive_backup, string(R.string.google_drive_error_backup_fail), none, none},
				{R.id.btn_google_drive_restore, lookupFailed},
				{R.id.btn_google_drive_restore, string(R.string.google_drive_download_failed_bakcup_file),
						"{\"files\":[{\"id\":\"folder-1\"}]}", "{\"files\":[{\"id\":\"file-1\"}]}"}};
		// Run 1 fails at the first lookup. Run 2 gets two empty listings, then fails on its next
		// request. Run 3 fails at lookup. Run 4 finds a folder and a file, then fails on the
		// download.
		for (Object[] run : runs) {
			// A run's server answers start at index 2, after the row and the message.
			for (int i = 2; i < run.length; i++) answers.add((String) run[i]);
			confirmRow((Integer) run[0]);
			// Polls up to 500 times, 10 ms apart, running the main looper each time so posted
			// results land, until Main's progress stack is empty.
			for (int i = 0; i < 500 && !Main.progressDialogs.empty(); i++) {
				Thread.sleep(10);
				idle();
			}
			assertTrue(Main.progressDialogs.empty());
			// The toast is the run's message followed by " : offline", taken from the exception.
			assertEquals(run[1] + " : offline", toast());
			// A failed run leaves no Drive backup copy behind.
			assertFalse(new File(AccountDatabase.getDriveBackupPath(app)).exists());
		}
	}

	/** The request code the fragment asked for: androidx keeps it until the result comes back. */
	private static int pendingRequestCode(Fragment fragment) throws Exception {
		// FragmentManager keeps its launches in mLaunchedFragments. peekLast gives the latest one,
		// and its mRequestCode is the code the fragment passed.
		Field launched = FragmentManager.class.getDeclaredField("mLaunchedFragments");
		launched.setAccessible(true);
		Object info = ((ArrayDeque<?>) launched.get(fragment.getParentFragmentManager())).peekLast();
		Field requestCode = info.getClass().getDeclaredField("mRequestCode");
		requestCode.setAccessible(true);
		return requestCode.getInt(info);
	}
}
