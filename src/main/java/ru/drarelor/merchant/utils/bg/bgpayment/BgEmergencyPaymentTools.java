/*
 * Starts the emergency-payment service only when the network is up, the service is available and
 * stored emergency payments exist, and sets the app mode from that count on each call.
 */
package ru.drarelor.merchant.utils.bg.bgpayment;

import android.content.Context;
import android.content.Intent;

import ru.drarelor.merchant.AppMode;
import ru.drarelor.merchant.business.Network;
import ru.drarelor.merchant.business.services.ServiceBase;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.ServiceTools;
import ru.drarelor.merchant.utils.Settings;

public class BgEmergencyPaymentTools {

    public static void start(Context context) {
        if (Network.networkIsAvailable(context) &&
                ServiceTools.isServiceAvailable(context, BgEmergencyPaymentService.class)) {
            int count = new ServiceBase().getCountEmergencyPayment(context);
            // With no payments left, the mode returns to standard and nothing is started.
            if (count == 0) {
                new Settings(context).setAppMode(AppMode.standard);
            } else {
                new Settings(context).setAppMode(AppMode.emergency);

                // The running check keeps a second start from building a second timer inside the
                // service.
                if (!ServiceTools.isRunningService(BgEmergencyPaymentService.class.getName(), context)) {
                    context.startService(new Intent(context, BgEmergencyPaymentService.class));
                } else {
                    Logger.log("BgEmergencyPaymentService already started");
                }
            }
        }
    }
}
