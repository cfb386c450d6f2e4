/*
 * Static helpers for files, screen units, text and input: recursive deletion, dp to pixel
 * conversion, an index heading for a word, the app's version name, and showing or hiding the soft
 * keyboard. Each method stands alone and none keeps state.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class UiUtils {
    /**
     * Deletes children depth-first before the directory itself, since a directory must be empty to
     * be deleted, and returns false at the first item that cannot be removed, leaving the rest in
     * place.
     */
    public static boolean deleteRecursive(java.io.File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                boolean result = deleteRecursive(new java.io.File(fileOrDirectory, children[i]));

                if (result == false) {
                    return false;
                }
            }
        }

        return fileOrDirectory.delete();
    }

    /**
     * Deletes only when the path string contains str, e.g. path "/data/cache/tmp" with "cache";
     * returns false otherwise and for a null file.
     */
    public static boolean deleteIfPathContains(java.io.File file, String str) {
        if (file != null && file.getPath().contains(str)) {
            return UiUtils.deleteRecursive(file);
        }

        return false;
    }

    /**
     * Multiplies by display density without rounding, e.g. 16 dp at density 2.0 gives 32.0.
     */
    public static float dpToPx(Context context, int valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return valueInDp * metrics.density;
    }

    /**
     * Returns an index heading for a word: the initial consonant of a Hangul syllable, the
     * uppercase Latin letter, the row kana for hiragana, katakana as it is, "*" for anything else,
     * and null for null or empty input.
     */
    public static String getInitialSound(String word) {
        String sound = null;

        if (word != null && word.length() > 0) {
            char firstChar = word.toUpperCase().charAt(0);

            // Hangul syllables are ordered by initial consonant in blocks of 588, and each bound
            // is the first syllable of a plain consonant, so doubled consonants fold into the
            // plain one before them; e.g. 0xAE4C, the first ㄲ syllable, yields ㄱ, and 한 (0xD55C)
            // is at least 0xD558 and so yields ㅎ.
            if (firstChar >= 0xAC00 && firstChar <= 0xD7A3) {
                if (firstChar < 0xB098) {
                    sound = "ㄱ";
                } else if (firstChar < 0xB2E4) {
                    sound = "ㄴ";
                } else if (firstChar < 0xB77C) {
                    sound = "ㄷ";
                } else if (firstChar < 0xB9C8) {
                    sound = "ㄹ";
                } else if (firstChar < 0xBC14) {
                    sound = "ㅁ";
                } else if (firstChar < 0xC0AC) {
                    sound = "ㅂ";
                } else if (firstChar < 0xC544) {
                    sound = "ㅅ";
                } else if (firstChar < 0xC790) {
                    sound = "ㅇ";
                } else if (firstChar < 0xCC28) {
                    sound = "ㅈ";
                } else if (firstChar < 0xCE74) {
                    sound = "ㅊ";
                } else if (firstChar < 0xD0C0) {
                    sound = "ㅋ";
                } else if (firstChar < 0xD30C) {
                    sound = "ㅌ";
                } else if (firstChar < 0xD558) {
                    sound = "ㅍ";
                } else {
                    sound = "ㅎ";
                }
            } else if (firstChar >= 'A' && firstChar <= 'Z') {
                // The word was uppercased before the test, so "apple" gives "A".
                sound = String.valueOf(word.toUpperCase().charAt(0));
            } else if (firstChar >= 0x3040 && firstChar <= 0x30FF) {
                // Hiragana is grouped by the first kana of its row
                if (firstChar <= 0x304A) {
                    // Example: に (0x306B) is above 0x3069 but not above 0x306E, so it yields な.
                    sound = "あ";
                } else if (firstChar <= 0x3054) {
                    sound = "か";
                } else if (firstChar <= 0x305E) {
                    sound = "さ";
                } else if (firstChar <= 0x3069) {
                    sound = "た";
                } else if (firstChar <= 0x306E) {
                    sound = "な";
                } else if (firstChar <= 0x307D) {
                    sound = "は";
                } else if (firstChar <= 0x3082) {
                    sound = "ま";
                } else if (firstChar <= 0x3088) {
                    sound = "や";
                } else if (firstChar <= 0x309F) {
                    sound = "ら";
                } else {
                    // Katakana keeps its own character
                    sound = String.valueOf(firstChar);
                }
            } else {
                // Digits, punctuation and other scripts all fall here.
                sound = "*";
            }
        }

        return sound;
    }

    /**
     * Uses the platform conversion and truncates toward zero, e.g. 3 dp at density 1.5 gives 4.5
     * and then 4.
     */
    public static int dpToPixels(Context context, int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns null when the package cannot be found.
     */
    public static String getAppVersion(Context context) {
        String version = null;

        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.getStackTrace();
        }

        return version;
    }

    /**
     * Needs a non-null context and editText, and hides the keyboard attached to the field's
     * window.
     */
    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, EditText editText) {
        if (context != null && editText != null) {
            // Takes focus first so that the field is the input target the keyboard is shown for.
            editText.requestFocus();
            InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }
    }
}
