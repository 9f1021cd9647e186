/*
 * Reports whether the device has a connected network, as a boolean or as the matching APIResult
 * code, by asking the system ConnectivityManager for the active network.
 */
package ru.drarelor.merchant.business;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.drarelor.api.APIResult;

/**
 * Tells whether the device has a connected network.
 */
public class Network {
    public static APIResult isNetworkAvailable(Context context) {
        return networkIsAvailable(context) ? APIResult.network_is_available : APIResult.network_is_not_available;
    }

    public static boolean networkIsAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When there is no active network this is null, which counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
