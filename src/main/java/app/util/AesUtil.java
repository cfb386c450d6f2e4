/*
 * Encrypts and decrypts strings with an AES key derived from the static key field, and exchanges
 * ciphertext as lowercase hex. Both directions pad the key the same way and use the caller's
 * transformation, so text can only be read back with the same key and transformation it was
 * encrypted with.
 */
package app.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    /**
     * Public and mutable; changing it alters the key for every later call, so text encrypted
     * before the change no longer decrypts.
     */
    public static String key = "AES_KEY_16_CHARS";

    /**
     * Returns null for null or empty input; an odd trailing digit is ignored, e.g. "0aF" gives
     * {0x0A}.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] bytes = null;

        if (hex != null && hex.length() != 0) {
            int byteArraySize = hex.length() / 2;
            bytes = new byte[byteArraySize];
            for (int i = 0; i < byteArraySize; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i * 2) + 2), 16);
            }
        }

        return bytes;
    }

    /**
     * Forces a 16-character key by padding with spaces or keeping only the first 16 characters,
     * e.g. "abc" becomes "abc" followed by 13 spaces.
     */
    private static String padKey(String key) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 16; i++) {
            sb.append(key.length() > i ? key.substring(i, i + 1) : " ");
        }

        return sb.toString();
    }

    private static String toHex(byte[] buf) {
        if (buf == null || buf.length == 0)
            return null;

        StringBuffer result = new StringBuffer(2 * buf.length);

        for (int i = 0; i < buf.length; i++) {
            // Prefixes a zero and keeps the last two digits: 0x05 gives "05", and 0xAB gives "0ab"
            // and then "ab".
            String hex = "0" + Integer.toHexString(buf[i] & 0xff);
            result.append(hex.substring(hex.length() - 2));
        }

        return result.toString();
    }

    public static String decrypt(String cipherText, String transformation) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String padKey = padKey(key);
        SecretKeySpec secretKey = new SecretKeySpec(padKey.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance(transformation);

        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        // Can throw BadPaddingException or IllegalBlockSizeException when the text was not
        // produced with this key and transformation.
        byte[] decryptedBytes = cipher.doFinal(hexToBytes(cipherText));

        // The bytes are decoded with the platform default charset, which matches the getBytes call
        // in encrypt.
        return new String(decryptedBytes);
    }

    public static String encrypt(String plainText, String transformation) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String padKey = padKey(key);
        SecretKeySpec secretKey = new SecretKeySpec(padKey.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance(transformation);

        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encrypted = cipher.doFinal(plainText.getBytes());

        return toHex(encrypted);
    }
}
