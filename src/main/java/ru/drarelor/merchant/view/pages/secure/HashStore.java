package ru.drarelor.merchant.view.pages.secure;

import android.app.Activity;
import android.content.Context;

import ru.drarelor.merchant.utils.Cryptography;
import ru.drarelor.merchant.utils.Settings;

/**
 * Keeps the device hash that the server gave at activation. It is stored encrypted with the PIN
 * (the PIN followed by the hash, so a wrong PIN is seen), and once the PIN has been checked the
 * plain hash is kept in memory for the requests.
 */
public class HashStore {

    /**
     * Stays for the life of the process once a PIN has been checked.
     */
    private static String hash;

    /**
     * The plain hash: the one kept since the last good PIN, otherwise decrypted with the "Pin"
     * or "Pin2" extra of the screen's intent; null if neither is there.
     */
    public static String getHash(Activity activity) {
        // A cached hash is returned without looking at the intent again.
        if (hash == null) {
            String pin = activity.getIntent().getStringExtra("Pin");
            if (pin == null)
                pin = activity.getIntent().getStringExtra("Pin2");
            if (pin != null)
                check(pin, new Settings(activity).getEncryptHash());
        }
        return hash;
    }

    /**
     * Whether the PIN opens the encrypted hash; on success the plain hash is kept.
     */
    public static boolean check(String pin, String encryptHash) {
        String plain = decrypt(pin, encryptHash);
        if (plain == null)
            return false;
        hash = plain;
        return true;
    }

    private static String decrypt(String pin, String encryptHash) {
        try {
            String s = Cryptography.decrypt(pin, encryptHash);
            // The plain text must start with the PIN. With PIN "1234" and hash "abc", "1234abc"
            // gives "abc"; anything else means a wrong PIN.
            return s != null && s.startsWith(pin) ? s.substring(pin.length()) : null;
        } catch (Exception e) {
            // A decrypt failure is treated like a wrong PIN.
            return null;
        }
    }

    /**
     * Stores the plain hash encrypted with the PIN and keeps it in memory.
     */
    public static void save(Context context, String pin, String plainHash) throws Exception {
        // The key is the PIN, and the text is the PIN followed by the hash, so decrypt can spot a
        // wrong PIN.
        new Settings(context).setUp(Settings.Key.Hash, Cryptography.encrypt(pin, pin + plainHash));
        hash = plainHash;
    }
}
