package ru.drarelor.merchant.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing, and AES encryption of short texts under a key string (a PIN or the device id).
 * The same key and text always give the same cipher text, which is URL-safe Base64 so it can
 * serve as a file name.
 */
public class Cryptography {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * URL_SAFE uses - and _ instead of + and /, and NO_PADDING drops the '=' signs. decrypt must
     * decode with the same flags.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    /**
     * SHA-256 of the data as lower-case hex.
     */
    public static String getHash(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                // %02x keeps the leading zero, so 0x0a gives "0a" and the result is always 64
                // characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String key, String text) throws GeneralSecurityException {
        // The output is whole 16-byte blocks. For example, 5 bytes of text pad to 16 bytes, which
        // encode to 22 characters.
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(UTF8)), FLAGS);
    }

    /**
     * Fails with a GeneralSecurityException (bad padding) for a wrong key in most cases.
     */
    public static String decrypt(String key, String text) throws GeneralSecurityException {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, FLAGS)), UTF8);
    }

    /**
     * The AES-256 key is the SHA-256 of the key string.
     */
    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The 32-byte digest makes an AES-256 key from a key string of any length.
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8)), "AES"));
        return cipher;
    }
}
