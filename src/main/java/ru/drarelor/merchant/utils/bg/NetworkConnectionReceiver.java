/*
 * Reacts to broadcasts by starting the background uploads of stored signatures and emergency
 * payments. onReceive sends the two package-specific actions to BgSignTools or
 * BgEmergencyPaymentTools when the network is up. Every other broadcast, and every broadcast while
 * offline, goes to runOther, which starts both uploads only when the intent carries an available
 * networkInfo extra.
 */
package ru.drarelor.merchant.utils.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;

import ru.drarelor.merchant.business.Network;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.bg.bgpayment.BgEmergencyPaymentTools;
import ru.drarelor.merchant.utils.bg.bgsign.BgSignTools;

public class NetworkConnectionReceiver extends BroadcastReceiver {

    /**
     * Built from the package name, so for package a.b the action is a.b.START_SIGN_SEND; it is a
     * method rather than a constant because it needs a Context.
     */
    public static final String ACTION_START_SIGN_SEND(Context context) {
        return context.getPackageName() + ".START_SIGN_SEND";
    }

    public static final String ACTION_START_EMERGENCY_PAYMENT_SEND(Context context) {
        return context.getPackageName() + ".START_EMERGENCY_PAYMENT_SEND";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.log("WiFiConnectionReceiver.onReceive " + action);

        if (action != null && Network.networkIsAvailable(context)) {
            if (ACTION_START_SIGN_SEND(context).equals(action)) {
                BgSignTools.start(context);
            } else if (ACTION_START_EMERGENCY_PAYMENT_SEND(context).equals(action)) {
                BgEmergencyPaymentTools.start(context);
            } else {
                runOther(intent, context);
            }
        } else {
            runOther(intent, context);
        }
    }

    private void runOther(Intent intent, Context context) {
        Bundle extras = intent.getExtras();
        // A missing bundle and a missing extra both end at the null check below and start nothing.
        NetworkInfo info = extras != null ? (NetworkInfo) extras.getParcelable("networkInfo") : null;

        if (info == null) {
            Logger.log("Cannot find network info");
            return;
        }
        if (info.isAvailable()) {
            Logger.log("Network connection established");
            startBgServices(context);
        } else {
            Logger.log("Network connection lost");
        }
    }

    private void startBgServices(Context context) {
        BgEmergencyPaymentTools.start(context);
        BgSignTools.start(context);
    }
}
