/*
 * Drives the account pages end to end through Main's fragments, found by tag: the list with its
 * group headers and index strip, the add page's name check and save, the detail page's copy, link,
 * modify and delete, the search page and the favourites tab. Most tests seed the store through
 * mainWithAccounts or addAccount before startMain, so the list is built from those rows. They then
 * act through clicks, typing and dialog answers, and check both the screen and the accounts held
 * by AccountManager.
 */
package kr.norrario.acm;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import org.junit.Test;

import app.manager.AccountManager;
import app.model.Account;
import kr.norrario.acm.activity.Main;
import kr.norrario.acm.widget.ListIndexView;

/** Jobs 5-9: the account list, adding an account, the detail page, search, favourites. */
public class AccountPagesTest extends AcmTestCase {
	/**
	 * Hangul, Latin, kana and digit names in no order, so the list has to sort and group them; all
	 * sixteen are distinct.
	 */
	private static final String[] NAMES = {"자두", "banana", "가방", "apple", "123", "あさひ", "구글메일", "나무", "cherry",
			"다리", "かさ", "라면", "마늘", "바다", "사과", "아이"};

	/**
	 * Stores all sixteen NAMES before Main starts, with id name-id and password name-pw. Only
	 * apple and 나무 are favourites, which is what the favourites tab test expects, and URL and memo
	 * stay empty.
	 */
	private Main mainWithAccounts() {
		for (String name : NAMES) {
			addAccount(name, name + "-id", name + "-pw", "", "", name.equals("apple") || name.equals("나무"));
		}
		return startMain();
	}

	private ListView accountList(Main main) {
		// The list lives in the fragment tagged AccountList, so this fails with a
		// NullPointerException while another page has replaced it.
		return view(main, "AccountList", R.id.lv_account_list);
	}

	@Test
	public void listIsSortedByNameWithAHeaderPerInitialSoundAndTheIndexJumps() {
		Main main = mainWithAccounts();
		ListView list = accountList(main);
		// Digits come first, then Latin, then kana, then Hangul, each group in its own order;
		// names joins the adapter's names with commas.
		assertEquals("123,apple,banana,cherry,あさひ,かさ,가방,구글메일,나무,다리,라면,마늘,바다,사과,아이,자두", names(list));
		// 123 at position 0 opens the catch-all group *, and apple at 1 opens A. 가방 at 6 opens ㄱ,
		// and 구글메일 at 7 shares that group, so its header stays hidden.
		assertEquals("*", header(list, 0));
		assertEquals("A", header(list, 1));
		assertEquals("か", header(list, 5));
		assertEquals("ㄱ", header(list, 6));
		assertNull("same group as the row above", header(list, 7));

		// the strip holds one character per group; touching ㄴ's row brings 나무 to the top
		ListIndexView index = view(main, "AccountList", R.id.custvw_listindex);
		// The fifteen groups are *, A, B, C, あ, か and the nine Hangul initials ㄱ to ㅈ found in
		// NAMES.
		int groups = 15;
		// The strip's measured height is split into groups + 1 equal slots. ㄴ is the eighth group,
		// index 7, so 7 * row + row / 2 is the middle of its slot.
		int row = index.getMeasuredHeight() / (groups + 1);
		touch(index, 7 * row + row / 2f);
		idle();
		// 나무 is at position 8, after 123, the three Latin names, two kana names, 가방 and 구글메일.
		assertEquals(8, list.getFirstVisiblePosition());
	}

	/**
	 * Builds a fresh row for the position, with no view to reuse, and reads its index label. A
	 * visible label is the group header; a hidden one means the row continues the group above.
	 */
	private static String header(ListView list, int position) {
		TextView index = list.getAdapter().getView(position, null, list).findViewById(R.id.tv_index);
		return index.getVisibility() == View.VISIBLE ? index.getText().toString() : null;
	}

	private static void touch(View view, float y) {
		// Only a down event is sent, at the view's horizontal centre, and that is enough for the
		// strip to jump. The event comes from MotionEvent's pool, so it is recycled once
		// dispatched.
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y, 0);
		view.dispatchTouchEvent(down);
		down.recycle();
	}

	@Test
	public void addChecksTheNameAndSavesAFavouriteWhenTheDrawerIsClosed() {
		Main main = mainWithAccounts();
		click(view(main, "AccountList", R.id.btn_titlebar_right));
		assertEquals(string(R.string.add), title(main, "AddAccount"));
		EditText name = view(main, "AddAccount", R.id.et_name);
		View check = view(main, "AddAccount", R.id.btn_cofirm_name);

		// A name of spaces only counts as no name, so the check asks for one.
		type(name, "   ");
		click(check);
		assertDialog(string(R.string.enter_the_name));
		answer(BUTTON_POSITIVE);
		// APPLE is refused as a duplicate of the stored apple, so the name comparison ignores
		// case.
		type(name, "APPLE");
		click(check);
		assertDialog(string(R.string.duplicate_names));
		answer(BUTTON_POSITIVE);
		// Save without a passed check runs the same rules and stores nothing
		click(view(main, "AddAccount", R.id.btn_titlebar_right));
		assertDialog(string(R.string.duplicate_names));
		answer(BUTTON_POSITIVE);
		// The refused save stored nothing: the count is still the sixteen seeded accounts.
		assertEquals(NAMES.length, AccountManager.getInstance(app).getAccounts().size());

		// a passed check holds for that name only: Back on its dialog, then another name, is checked at Save
		name.requestFocus();
		type(name, "Zeta");
		click(check);
		assertDialog(string(R.string.available_name));
		// cancel() closes the dialog the way Back does, without pressing either button.
		dialog().cancel();
		type(name, "apple");
		click(view(main, "AddAccount", R.id.btn_titlebar_right));
		assertDialog(string(R.string.duplicate_names));
		answer(BUTTON_POSITIVE);
		assertEquals(NAMES.length, AccountManager.getInstance(app).getAccounts().size());

		type(name, "Zeta");
		click(check);
		assertDialog(string(R.string.available_name));
		answer(BUTTON_POSITIVE);
		// Confirming an available name moves the focus on to the id field.
		assertTrue(view(main, "AddAccount", R.id.et_id).hasFocus());
		type(view(main, "AddAccount", R.id.et_id), "zid");
		type(view(main, "AddAccount", R.id.et_passwd), "zpw");
		type(view(main, "AddAccount", R.id.et_url), "zeta.example");
		type(view(main, "AddAccount", R.id.et_memo), "memo");
		((SlidingDrawer) view(main, "AddAccount", R.id.switch_favor)).close();
		// Closing the favourite drawer just above is what marks the new account as a favourite, as
		// the saved.favorite check shows.
		click(view(main, "AddAccount", R.id.btn_titlebar_right));
		assertDialog(string(R.string.success_registered));
		answer(BUTTON_POSITIVE);

		// After the success dialog the add page is removed and the list is shown again.
		assertNull(fragment(main, "AddAccount"));
		// Zeta sorts after cherry among the Latin names, ahead of every kana and Hangul name.
		assertTrue(names(accountList(main)).startsWith("123,apple,banana,cherry,Zeta,"));
		Account saved = AccountManager.getInstance(app).findByName("Zeta");
		assertEquals("zid", saved.id);
		assertEquals("zpw", saved.password);
		assertEquals("zeta.example", saved.url);
		assertEquals("memo", saved.memo);
		assertTrue(saved.favorite);
	}

	@Test
	public void detailCopiesOpensTheUrlModifiesAndDeletes() {
		// 구글메일 has a URL without a scheme, while nourl has every field empty; that empty data
		// drives the toasts further down.
		addAccount("구글메일", "gid", "gpw", "mail.example", "", true);
		addAccount("nourl", "", "", "", "", false);
		Main main = startMain();
		tapItem(accountList(main), 1);
		// nourl sorts before 구글메일 because Latin comes before Hangul, so the tap at position 1
		// opened 구글메일.
		assertEquals("구글메일", title(main, "AccountDetail"));
		assertEquals("gid", ((EditText) view(main, "AccountDetail", R.id.et_id)).getText().toString());

		click(view(main, "AccountDetail", R.id.btn_copy_passwd));
		assertEquals(string(R.string.clipboard_copy_passwd), toast());
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The password itself goes to the system clipboard, as the first item of the primary clip.
		assertEquals("gpw", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		click(view(main, "AccountDetail", R.id.btn_go_url));
		Intent browser = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://mail.example", browser.getDataString());

		type(view(main, "AccountDetail", R.id.et_memo), "new memo");
		click(view(main, "AccountDetail", R.id.btn_modify));
		assertDialog(string(R.string.is_save_change));
		answer(BUTTON_POSITIVE);
		// Yes on the save dialog both stores the change and closes the detail page.
		assertNull(fragment(main, "AccountDetail"));
		assertEquals("new memo", AccountManager.getInstance(app).findByName("구글메일").memo);

		// After the edit, nourl is still at position 0.
		tapItem(accountList(main), 0);
		assertEquals("nourl", title(main, "AccountDetail"));
		click(view(main, "AccountDetail", R.id.btn_copy_id));
		// An empty id or URL is refused with a toast, so nothing is copied or opened.
		assertEquals(string(R.string.is_not_exist_copy_want_id), toast());
		click(view(main, "AccountDetail", R.id.btn_go_url));
		assertEquals(string(R.string.is_not_exist_url), toast());
		// On the detail page the title bar's right button deletes; after Yes, only 구글메일 remains.
		click(view(main, "AccountDetail", R.id.btn_titlebar_right));
		assertDialog(string(R.string.is_delete_account));
		answer(BUTTON_POSITIVE);
		assertNull(fragment(main, "AccountDetail"));
		assertEquals("구글메일", names(accountList(main)));
	}

	@Test
	public void detailAsksToSaveOnlyWhenSomethingChanged() throws Exception {
		addAccount("구글메일", "gid", "gpw", "", "", false);
		Main main = startMain();

		// untouched: Back leaves at once
		tapItem(accountList(main), 0);
		// With nothing edited, Back closes the page without asking.
		main.onBackPressed();
		idle();
		assertNull(fragment(main, "AccountDetail"));
		Thread.sleep(400); // Main ignores a second Back within 300 ms

		// edited, Back, No: leaves without saving
		tapItem(accountList(main), 0);
		type(view(main, "AccountDetail", R.id.et_id), "changed");
		main.onBackPressed();
		idle();
		assertDialog(string(R.string.is_save_change));
		// No after Back throws the edit away and still leaves the page; the stored id stays gid.
		answer(BUTTON_NEGATIVE);
		assertNull(fragment(main, "AccountDetail"));
		assertEquals("gid", AccountManager.getInstance(app).findByName("구글메일").id);

		// the favourite switch counts as an edit; Modify, No: stays with the edit
		tapItem(accountList(main), 0);
		((SlidingDrawer) view(main, "AccountDetail", R.id.switch_favor)).close();
		click(view(main, "AccountDetail", R.id.btn_modify));
		// No after Modify keeps the page open with the unsaved change, unlike No after Back; the
		// store still says the account is not a favourite.
		answer(BUTTON_NEGATIVE);
		assertNotNull(fragment(main, "AccountDetail"));
		assertFalse(AccountManager.getInstance(app).findByName("구글메일").favorite);
	}

	@Test
	public void searchFindsByInitialConsonantsAsYouType() {
		Main main = mainWithAccounts();
		// The title bar's left button on the list opens the search page.
		click(view(main, "AccountList", R.id.btn_titlebar_left));
		EditText keyword = view(main, "SearchAccount", R.id.et_search_keyword);
		ListView results = view(main, "SearchAccount", R.id.lv_search_account_list);

		// ㄱㅁ matches 구글메일 because its initials run ㄱ ㄱ ㅁ ㅇ, and ㄱ then ㅁ appear side by side in
		// 글메.
		type(keyword, "ㄱㅁ");
		assertEquals("구글메일", names(results));
		// Latin text matches ignoring case: AN is found only in banana.
		type(keyword, "AN");
		assertEquals("banana", names(results));
		type(keyword, "없는");
		assertEquals("", names(results));
		// The search key on an empty result raises a dialog instead of opening anything.
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertDialog(string(R.string.search_result_empty));
		answer(BUTTON_NEGATIVE);
		click(view(main, "SearchAccount", R.id.btn_search_cancel));
		// The cancel button clears the keyword.
		assertEquals("", keyword.getText().toString());

		type(keyword, "ㄱ");
		// ㄱ matches 가방, 구글메일 and also 사과 (through 과), so several rows come back. 가방 is first, so
		// position 1 is 구글메일.
		tapItem(results, 1);
		assertEquals("구글메일", title(main, "AccountDetail"));
	}

	@Test
	public void searchOffersAdd() {
		Main main = startMain();
		click(view(main, "AccountList", R.id.btn_titlebar_left));
		// The search page's title bar offers the same add page, here with no accounts stored at
		// all.
		click(view(main, "SearchAccount", R.id.btn_titlebar_right));
		assertEquals(string(R.string.add), title(main, "AddAccount"));
	}

	@Test
	public void favouritesTabListsOnlyFavouritesAndOpensTheirDetail() {
		Main main = mainWithAccounts();
		// The favourites tab is a bottom bar button on Main itself, not a view inside a fragment.
		click(main.findViewById(R.id.layout_bottombar_btn_favor));
		ListView favourites = view(main, "Favor", R.id.lv_favor_list);
		assertEquals("apple,나무", names(favourites));
		tapItem(favourites, 1);
		assertEquals("나무", title(main, "AccountDetail"));
	}
}
