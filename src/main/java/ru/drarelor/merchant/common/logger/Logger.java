/*
 * Static helpers that send text to Log.d and exceptions to Log.e, all under the tag "merchant".
 */
package ru.drarelor.merchant.common.logger;

import android.os.Bundle;
import android.util.Log;

/**
 * The app's log: writes messages, exceptions and bundles to the Android log.
 */
public class Logger {
    private static final String TAG = "merchant";

    public static void log(String message) {
        // String.valueOf turns a null message into "null" rather than passing null to Log.d.
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void log(Bundle bundle) {
        if (bundle == null) {
            log("bundle null");
            return;
        }
        // Writes one debug line of the form key=value for each key, in the key set's order.
        for (String key : bundle.keySet()) {
            log(key + "=" + bundle.get(key));
        }
    }
}
