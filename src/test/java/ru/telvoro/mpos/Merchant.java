package ru.telvoro.mpos;

import android.content.Context;

import ru.drarelor.merchant.business.services.SecureServices;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.pages.secure.HashStore;
import stubs.server.PaymentServer;

/**
 * Test fixture: the stand-in server with account 1001 (code 123456), and a device activated on it
 * with PIN 1234 through the app's own services, as ActivationActivity and SetupPinActivity do.
 */
public final class Merchant {
    public static final int ACCOUNT = 1001;
    public static final int CODE = 123456;
    public static final String PIN = "1234";

    /**
     * StartApp starts the same server on port 8089 with "1001:123456"; keep the two in step.
     */
    public static PaymentServer startServer() {
        return PaymentServer.start(8089, ACCOUNT + ":" + CODE);
    }

    /**
     * Activation runs before getEncryptHash is read, and the PIN is saved with that hash before
     * CheckPin is set, in the order the two screens use.
     */
    public static void activate(Context context) throws Exception {
        new SecureServices(context).activate(ACCOUNT, CODE, "imei", "model", "15", "device");
        Settings settings = new Settings(context);
        HashStore.save(context, PIN, settings.getEncryptHash());
        settings.setUp(Settings.Key.CheckPin, true);
    }
}
