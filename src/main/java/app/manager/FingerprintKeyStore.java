/*
 * Keeps one password encrypted with an AES key held in the Android Keystore under a fixed alias,
 * and stores the hex ciphertext and the CBC IV in the default shared preferences. The constructor
 * prepares the keystore and creates the key when no IV is stored yet. savePassword encrypts and
 * then records the IV the cipher produced, and loadPassword reads that IV back to decrypt, so
 * decryption only works after a successful save. checkPassword and hasPassword both decrypt again
 * on each call. hasAndroidKeyStoreAes is a static check of whether the platform offers AES through
 * the Android Keystore.
 */
package app.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public class FingerprintKeyStore {
    /**
     * Shared instance created lazily by getInstance; it holds the Context of the first caller.
     */
    private static FingerprintKeyStore instance;

    /**
     * Uppercase digits, so bytesToHex output is uppercase; hexToBytes accepts either case.
     */
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    private KeyGenerator keyGenerator;
    private KeyStore keyStore;
    private Context context;

    private FingerprintKeyStore(Context context) {
        this.context = context;

        // Attempts to remove any earlier key under the alias; exceptions are printed and
        // construction goes on.
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.deleteEntry("acm_sec_alias");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");

            // The Android Keystore must be loaded, with a null parameter, before keys can be read
            // or generated into it.
            keyStore.load(null);
            byte[] iv = loadIv();

            // A stored IV is taken to mean a key already exists, so a new key is generated only
            // when none has been saved; every failure in this block is printed and leaves the
            // fields as they stand.
            if (iv == null) {
                keyGenerator.init(createKeySpec());
                keyGenerator.generateKey();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key is usable for AES/CBC with PKCS7 padding, matching the transformation in
     * createCipher, and needs no user authentication.
     */
    private KeyGenParameterSpec createKeySpec() {
        return new KeyGenParameterSpec.Builder(
                "acm_sec_alias",
                KeyProperties.PURPOSE_ENCRYPT |
                        KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(false)
                .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build();
    }

    /**
     * Builds an AES/CBC cipher from the keystore key, or returns null if no key is stored under
     * the alias.
     */
    private Cipher createCipher(int mode) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        Key key = keyStore.getKey("acm_sec_alias", null);

        if (key == null) {
            return null;
        }

        // For encryption no IV is passed, so the provider chooses one and savePassword reads it
        // back via getIV; decryption must then use that saved IV.
        if (mode == Cipher.ENCRYPT_MODE){
            cipher.init(mode, key);
        } else {
            byte[] iv = loadIv();
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            cipher.init(mode, key, paramSpec);
        }

        return cipher;
    }

    /**
     * Parses a hex string two digits at a time, e.g. "0A1f" gives {0x0A, 0x1F}; an odd length or a
     * non-hex character throws IllegalArgumentException.
     */
    private byte[] hexToBytes(String hex) {
        int length = hex.length();
        if (length % 2 != 0) {
            throw new IllegalArgumentException(
                    "hexBinary needs to be even-length: " + hex);
        }

        byte[] out = new byte[length / 2];

        for (int i = 0; i < length; i += 2) {
            int h = hexDigitValue(hex.charAt(i));
            int l = hexDigitValue(hex.charAt(i + 1));
            if (h == -1 || l == -1) {
                throw new IllegalArgumentException(
                        "contains illegal character for hexBinary: " + hex);
            }

            // h*16+l lies in 0..255, and the cast keeps the low eight bits, so 255 becomes -1.
            out[i / 2] = (byte) (h * 16 + l);
        }

        return out;
    }

    private String bytesToHex(byte[] data) {
        char[] hex = new char[data.length * 2];
        int i = 0;

        for (byte b : data) {
            // For byte -1 (0xFF), the shift keeps the sign and gives -1, and the mask turns it
            // into 15, 'F'; the low nibble is also 15, so the pair is "FF".
            int value = b;
            value = value >> 4 & 0xf;
            hex[i++] = HEX_CHARS[value];
            value = b & 0xf;
            hex[i++] = HEX_CHARS[value];
        }

        return new String(hex);
    }

    /**
     * Lazy singleton: the Context passed on the first call is kept and later contexts are ignored.
     */
    public static FingerprintKeyStore getInstance(Context context) {
        if (instance == null) {
            instance = new FingerprintKeyStore(context);
        }

        return instance;
    }

    /**
     * Returns null when no IV has been saved.
     */
    private byte[] loadIv() {
        byte[] iv = null;
        String data = PreferenceManager.getDefaultSharedPreferences(context).getString("acm_sec_iv", null);

        if (data != null) {
            iv = hexToBytes(data);
        }

        return iv;
    }

    /**
     * Decrypts the stored ciphertext and returns it as UTF-8 text; returns null when nothing is
     * stored or when any exception or error occurs, including a missing key or IV.
     */
    private String loadPassword() {
        String password = null;

        try {
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
            String data = PreferenceManager.getDefaultSharedPreferences(context).getString("acm_sec_pwd", null);

            if (data != null) {
                byte[] encryptedBytes = hexToBytes(data);
                byte[] decryptedBytes = null;

                CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encryptedBytes), cipher);
                ArrayList<Byte> cipherBytes = new ArrayList<Byte>();
                int b;

                // Reads byte by byte through the cipher stream; the final padded block is
                // processed when the stream reaches its end.
                while((b = cipherInputStream.read()) != -1) {
                    cipherBytes.add((byte)b);
                }

                cipherInputStream.close();

                decryptedBytes = new byte[cipherBytes.size()];

                for (int i = 0; i < cipherBytes.size(); i++) {
                    decryptedBytes[i] = cipherBytes.get(i);
                }

                password = new String(decryptedBytes, Charset.forName("UTF-8"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            password = null;
        }

        return password;
    }

    private static int hexDigitValue(char digit) {
        if('0' <= digit && digit <= '9') return digit - '0';
        if('A' <= digit && digit <= 'F') return digit - 'A' + 10;
        if('a' <= digit && digit <= 'f') return digit - 'a' + 10;
        return -1;
    }

    /**
     * Returns true only when a provider named AndroidKeyStore lists a service whose algorithm is
     * AES; both loops stop at the first such service.
     */
    public static boolean hasAndroidKeyStoreAes() {
        boolean hasAndroidKeyStore = false;
        boolean hasAes = false;
        boolean hasAndroidKeyStoreAes = false;

        Provider[] providers = Security.getProviders();

        if (providers != null) {
            for (Provider provider : providers) {
                if (provider.getName().equals("AndroidKeyStore")) {
                    hasAndroidKeyStore = true;

                    Set<Provider.Service> services = provider.getServices();

                    for (Provider.Service service : services) {
                        if (service.getAlgorithm().equals("AES")) {
                            hasAes = true;
                            break;
                        }
                    }
                }

                // hasAes is only set inside the AndroidKeyStore branch, so once it is true there
                // is nothing left to search.
                if (hasAes) {
                    break;
                }
            }

            hasAndroidKeyStoreAes = hasAndroidKeyStore && hasAes;
        }

        return hasAndroidKeyStoreAes;
    }

    private void saveIv(byte[] iv) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putString("acm_sec_iv", bytesToHex(iv));
        editor.commit();
    }

    /**
     * Returns false when either the stored or the given password is null, so an empty store never
     * matches.
     */
    public boolean checkPassword(String password) {
        String original = loadPassword();

        return original != null && password != null && original.equals(password);
    }

    public boolean hasPassword() {
        return loadPassword() != null;
    }

    /**
     * Returns false on any exception or error, including a null password or a missing key.
     */
    public boolean savePassword(String password) {
        boolean isOk = true;

        try {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);

            cipherOutputStream.write(password.getBytes(Charset.forName("UTF-8")));
            cipherOutputStream.flush();
            // Closing the cipher stream finishes encryption and writes the padded last block, so
            // the buffer must be read only after this.
            cipherOutputStream.close();
            outputStream.close();

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

            String encrypted = bytesToHex(outputStream.toByteArray());

            editor.putString("acm_sec_pwd", encrypted);
            editor.commit();

            // The IV is stored after the ciphertext; loadPassword needs both to decrypt.
            saveIv(cipher.getIV());
        } catch (Throwable th) {
            th.printStackTrace();
            isOk = false;
        }

        return isOk;
    }
}
