/*
 * Two tests of offline uploads against the stub server. In the first, a signature sent while
 * offline is queued; only restoring the network makes the receiver start BgSignService, which the
 * test then runs to upload the signature. In the second, an emergency cash payment fails to upload
 * because the server is stopped, and the sender stops itself once simulated time runs out, leaving
 * the row stored.
 */
package ru.drarelor.merchant.utils.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drarelor.merchant.view.pages.bill.UnsignedPaymentTest.hash;
import static ru.drarelor.merchant.view.pages.bill.UnsignedPaymentTest.network;
import static ru.drarelor.merchant.view.pages.bill.UnsignedPaymentTest.pay;
import static ru.drarelor.merchant.view.pages.bill.UnsignedPaymentTest.payment;
import static ru.telvoro.mpos.Screens.await;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.business.domain.bill.AuthResponse;
import ru.drarelor.merchant.business.services.BillService;
import ru.drarelor.merchant.business.services.ServiceBase;
import ru.drarelor.merchant.providers.tables.EmergencyPaymentsTable;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.bg.bgpayment.BgEmergencyPaymentService;
import ru.drarelor.merchant.utils.bg.bgsign.BgSignService;
import ru.drarelor.merchant.utils.bg.bgsign.BgSignTools;
import ru.telvoro.mpos.Merchant;
import stubs.server.PaymentServer;

/** Job 18: the connectivity receiver starts the upload of what was stored while offline once the network is back. */
@RunWith(RobolectricTestRunner.class)
public class NetworkConnectionReceiverTest {
    private static PaymentServer server;

    @BeforeClass
    public static void startServer() {
        server = Merchant.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The Robolectric application is shared by both tests' helpers and services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aSignatureStoredOfflineIsUploadedWhenTheNetworkIsBack() throws Exception {
        Merchant.activate(app);
        // With delayed signatures enabled, an offline sign call queues the signature instead of
        // failing.
        new Settings(app).setUp(Settings.Key.DelayedSignatureEnabled, true);
        // The payment is made while the network is up, which gives the auth id and code the
        // signature needs.
        AuthResponse tea = pay(server, app, 30, "tea");

        // Offline, the signature is stored; neither the app's own request nor a lost-network broadcast starts anything.
        network(app, false);
        // A blank 200×100 bitmap stands for the signature; success_put_to_queue means it was
        // stored, not sent.
        assertEquals(APIResult.success_put_to_queue.code, new BillService(app).sign(tea.auth.id, new Settings(app).getDeviceId(),
                tea.auth.authCode, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), false, null, hash(server), false).result.code);
        // Running queued main-thread work first makes the count below see the stored signature.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, BgSignTools.getCountSign(app));
        app.sendBroadcast(new Intent(NetworkConnectionReceiver.ACTION_START_SIGN_SEND(app)));
        shadowOf(Looper.getMainLooper()).idle();
        // A null result means nothing was started by the app's own broadcast or by the lost
        // network.
        assertNull(shadowOf(app).getNextStartedService());

        // The network is back: the receiver starts the upload service, run here, which sends it and drops the file.
        network(app, true);
        // Robolectric records the started service instead of running it, so the test reads its
        // intent here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BgSignService.class.getName(), started.getComponent().getClassName());
        // The service is run by hand with the recorded intent.
        Robolectric.buildService(BgSignService.class, started).create().startCommand(0, 1);
        // await polls until the queue is empty; the server's copy of the payment must then hold a
        // signature.
        assertTrue(await(() -> BgSignTools.getCountSign(app) == 0));
        assertNotNull(payment(server, tea.auth.id).signature);
    }

    @Test
    public void anEmergencyUploadStillFailingStopsTheSenderWhenItsTimeIsUp() throws Exception {
        Merchant.activate(app);
        network(app, true);
        ContentValues cash = new ContentValues();
        cash.put("desc", "tea");
        cash.put("amount", 30d);
        cash.put("vat", 0);
        cash.put("device_date_time", System.currentTimeMillis());
        cash.put("hash", "h");
        cash.put("receipt_type", 0);
        // "cash" is a StatisticType name, stored with the offline payment.
        cash.put("statistic_type", "cash");
        app.getContentResolver().insert(EmergencyPaymentsTable.getContentUri(app), cash);

        // The server cannot be reached, so every upload of the payment fails and it stays stored.
        server.stop();
        try {
            BgEmergencyPaymentService sender = Robolectric.buildService(BgEmergencyPaymentService.class).create().startCommand(0, 1).get();
            // Advances the main looper by 20 simulated minutes, so the sender's time limit passes
            // without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
            assertTrue(await(() -> shadowOf(sender).isStoppedBySelf()));
            // The failed payment is still counted once.
            assertEquals(1, new ServiceBase().getCountEmergencyPayment(app));
        } finally {
            // Restarts the server in all cases, so later tests and the class's stopServer have a
            // running server.
            server = Merchant.startServer();
        }
    }
}
