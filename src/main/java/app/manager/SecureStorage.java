/*
 * Stores a single secret in the private "ACM" preferences under "ENSEC", encrypted and hex-encoded
 * by AesUtil with the "AES" transformation. readSecret reverses that and returns null when the
 * entry is absent or decryption fails, and checkSecret and hasSecret both rely on that null.
 * migrateToKeyStore copies the decrypted secret into FingerprintKeyStore and leaves this entry as
 * it is.
 */
package app.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.AesUtil;

public class SecureStorage {
    private static SecureStorage instance;

    private SecureStorage() {

    }

    public static SecureStorage getInstance() {
        if (instance == null) {
            instance = new SecureStorage();
        }

        return instance;
    }

    private String readSecret(Context context) {
        String secret = null;
        String data = context.getSharedPreferences("ACM", Context.MODE_PRIVATE).getString("ENSEC", null);

        if (data != null) {
            try {
                secret = AesUtil.decrypt(data, "AES");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return secret;
    }

    public boolean checkSecret(Context context, String secret) {
        String original = readSecret(context);

        return original != null && secret != null && original.equals(secret);
    }

    public boolean hasSecret(Context context) {
        return readSecret(context) != null;
    }

    /**
     * If encryption fails nothing is written, so any earlier stored value stays.
     */
    public void saveSecret(Context context, String secret) {
        String data = null;

        try {
            data = AesUtil.encrypt(secret, "AES");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (data != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("ACM", Context.MODE_PRIVATE).edit();

            editor.putString("ENSEC", data);
            editor.commit();
        }
    }

    /**
     * Does nothing when no secret is stored or it cannot be decrypted.
     */
    public void migrateToKeyStore(Context context) {
        String secret = readSecret(context);

        if (secret != null) {
            FingerprintKeyStore.getInstance(context).savePassword(secret);
        }
    }
}
