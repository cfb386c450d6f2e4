/*
 * Checks the rules the screens build on by calling them directly: initial-sound grouping for list
 * headers, the initial-consonant search matcher, AccountManager's empty-keyword search, and that
 * rows are stored encrypted in db.sqlite yet read back in plain text.
 */
package kr.norrario.acm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import app.manager.AccountManager;
import app.util.AesUtil;
import app.util.ChosungSearch;
import app.util.UiUtils;

/** The rules the list, search and storage rest on. */
public class RulesTest extends AcmTestCase {

	@Test
	public void initialSoundGroupsHangulLatinKanaAndTheRest() {
		assertEquals("ㄱ", UiUtils.getInitialSound("가방"));
		// A double consonant folds into its plain one, and the last syllable, 힣, still maps to ㅎ.
		assertEquals("ㄱ", UiUtils.getInitialSound("까치"));
		assertEquals("ㅎ", UiUtils.getInitialSound("힣"));
		assertEquals("Z", UiUtils.getInitialSound("zebra"));
		// Kana fold to the head of their row: voiced ご goes to か, small ゃ to や, and わ into the ら
		// group, while katakana keep katakana heads.
		assertEquals("か", UiUtils.getInitialSound("ごはん"));
		assertEquals("ま", UiUtils.getInitialSound("もり"));
		assertEquals("や", UiUtils.getInitialSound("ゃ"));
		assertEquals("ら", UiUtils.getInitialSound("わたし"));
		assertEquals("ア", UiUtils.getInitialSound("アニメ"));
		// A name starting with # goes to the * group, and an empty name has no group at all.
		assertEquals("*", UiUtils.getInitialSound("#tag"));
		assertNull(UiUtils.getInitialSound(""));
	}

	@Test
	public void initialConsonantSearchMatchesSyllablesByTheirInitial() {
		assertTrue(ChosungSearch.matchesChosung("구글메일", "ㄱㅁ"));
		assertTrue(ChosungSearch.matchesChosung("구글메일", "ㄱㄱㅁㅇ"));
		// A keyword may mix an initial with a full syllable.
		assertTrue(ChosungSearch.matchesChosung("구글메일", "ㄱ메"));
		assertTrue(ChosungSearch.matchesChosung("하나", "ㅎ"));
		assertFalse(ChosungSearch.matchesChosung("구글메일", "ㄴ"));
		// Matches must run over adjacent syllables: ㄱ일 fails because 글 is followed by 메, not 일.
		assertFalse(ChosungSearch.matchesChosung("구글메일", "ㄱ일"));
		assertTrue("a consonant in the text is matched as itself", ChosungSearch.matchesChosung("ㄱ자", "ㄱ"));
		assertFalse("longer than the text", ChosungSearch.matchesChosung("구글", "구글메일"));
		// An empty keyword finds nothing rather than every account.
		assertTrue(AccountManager.getInstance(app).search("").isEmpty());
	}

	@Test
	public void storedAccountsAreEncryptedAndReadBackInTheClear() throws Exception {
		addAccount("구글메일", "gid", "gpw", "mail.example", "memo", true);
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("db.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor cursor = db.rawQuery("SELECT NAME, PASSWORD, IS_FAVOR FROM ACCOUNT", null)) {
			assertTrue(cursor.moveToFirst());
			// The NAME column holds ciphertext, which AesUtil.decrypt with the key name AES turns
			// back into the name; IS_FAVOR is kept as a plain 1.
			assertNotEquals("구글메일", cursor.getString(0));
			assertEquals("구글메일", AesUtil.decrypt(cursor.getString(0), "AES"));
			assertEquals("gpw", AesUtil.decrypt(cursor.getString(1), "AES"));
			assertEquals(1, cursor.getInt(2));
		}
		// After reload rebuilds the list from the database, the password still reads as the plain
		// gpw.
		AccountManager.getInstance(app).reload();
		assertEquals("gpw", AccountManager.getInstance(app).findByName("구글메일").password);
	}
}
