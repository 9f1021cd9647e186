/*
 * Checks that the search for unsigned payments waits for the network and then opens the signature
 * screen for the payment still unsigned. It also checks that a signature made with delayed signing
 * on is queued on the device and later uploaded by BgSignService. The public static helpers are
 * shared: pay authorises straight through BillService with the newest activation hash, and
 * CardPaymentTest reuses hash. network sets the ConnectivityManager's active network, sends the
 * connectivity broadcast and idles the looper, so receivers see state that matches. The last test
 * stops the shared server and restarts it in finally so the tests that follow still reach one.
 */
package ru.drarelor.merchant.view.pages.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvoro.mpos.Screens.await;
import static ru.telvoro.mpos.Screens.click;
import static ru.telvoro.mpos.Screens.open;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.bill.AuthResponse;
import ru.drarelor.merchant.business.domain.bill.SignResponse;
import ru.drarelor.merchant.business.services.BillService;
import ru.drarelor.merchant.business.services.SettingsService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.bg.bgsign.BgSignService;
import ru.drarelor.merchant.utils.bg.bgsign.BgSignTools;
import ru.telvoro.mpos.Merchant;
import stubs.server.PaymentServer;
import stubs.server.Payments;

/** Job 9: an unsigned payment found again and signed; a delayed signature stored and uploaded in the background. */
@RunWith(RobolectricTestRunner.class)
public class UnsignedPaymentTest {
    private static PaymentServer server;

    @BeforeClass
    public static void startServer() {
        server = Merchant.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The hash of the newest activation, so it must be called after Merchant.activate; with no
     * activations, get(-1) throws.
     */
    public static String hash(PaymentServer server) {
        List<PaymentServer.Activation> a = server.activations();
        return a.get(a.size() - 1).hash;
    }

    /**
     * Authorises the same fixed card track each time; only the amount and description vary between
     * calls.
     */
    public static AuthResponse pay(PaymentServer server, Context context, double amount, String desc) {
        return (AuthResponse) new BillService(context).auth(new Settings(context).getDeviceId(), hash(server),
                "%B4111111111111111^TEST/CARD^2812101?", amount, desc, null, null, false, 1, null);
    }

    /**
     * Linear search by id; returns null when no recorded payment matches.
     */
    public static Payments.Payment payment(PaymentServer server, String id) {
        for (Payments.Payment p : server.payments()) if (p.id.equals(id)) return p;
        return null;
    }

    /** The connectivity broadcast as the system sends it. */
    public static void network(Context context, boolean up) {
        // The same NetworkInfo goes into the broadcast whether the network is up or down; only the
        // active network is set to null when it is down.
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, up, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up ? info : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", info));
        // Idles so that receivers registered on the main looper have handled the broadcast before
        // the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theUnsignedPaymentIsFoundOnceTheNetworkIsBack() throws Exception {
        Merchant.activate(context);
        AuthResponse unsigned = pay(server, context, 30, "tea");
        AuthResponse signed = pay(server, context, 45, "cake");
        // Signing the cake payment leaves tea as the only unsigned one, which is why the signature
        // screen must carry tea's id, code and 30.0.
        assertTrue(new BillService(context).sign(signed.auth.id, new Settings(context).getDeviceId(), signed.auth.authCode,
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), false, null, hash(server), false).result.code == ru.drarelor.api.APIResult.success.code);

        network(context, false);
        CheckNonSignedPaymentActivity check = open(CheckNonSignedPaymentActivity.class, new Intent(context, CheckNonSignedPaymentActivity.class));
        // While the network is down the search shows the no-network message and starts nothing.
        assertEquals(context.getString(R.string.network_is_not_available), ((TextView) check.findViewById(R.id.infoView)).getText().toString());
        assertNull(shadowOf(check).getNextStartedActivity());

        network(context, true);
        // A one-element array lets the lambda store the Intent it found for the checks that
        // follow.
        Intent[] next = new Intent[1];
        assertTrue(await(() -> (next[0] = shadowOf(check).getNextStartedActivity()) != null));
        assertEquals(SignatureActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(unsigned.auth.id, next[0].getStringExtra(Extras.paymentId));
        assertEquals(unsigned.auth.authCode, next[0].getStringExtra(Extras.authCode));
        assertEquals(30.0, next[0].getDoubleExtra(Extras.sum, 0), 0.001);
    }

    @Test
    public void aFlakyNetworkOpensTheSignatureOnceAndAClosedSearchStopsListening() throws Exception {
        Merchant.activate(context);
        AuthResponse unsigned = pay(server, context, 12, "juice");

        network(context, false);
        CheckNonSignedPaymentActivity check = open(CheckNonSignedPaymentActivity.class, new Intent(context, CheckNonSignedPaymentActivity.class));
        // Two up broadcasts in a row must still open the signature screen only once; the second
        // getNextStartedActivity must be empty once the search has ended.
        network(context, true);
        network(context, true);
        Intent[] next = new Intent[1];
        assertTrue(await(() -> (next[0] = shadowOf(check).getNextStartedActivity()) != null));
        assertEquals(unsigned.auth.id, next[0].getStringExtra(Extras.paymentId));
        assertTrue(await(() -> !check.isInProgress()));
        assertNull(shadowOf(check).getNextStartedActivity());

        network(context, false);
        ActivityController<CheckNonSignedPaymentActivity> left = Robolectric.buildActivity(CheckNonSignedPaymentActivity.class,
                new Intent(context, CheckNonSignedPaymentActivity.class)).setup();
        // A search screen destroyed while still waiting must have unregistered its receiver;
        // receivers are matched by the class that encloses them.
        left.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getBroadcastReceiver().getClass().getEnclosingClass() == CheckNonSignedPaymentActivity.class));
    }

    @Test
    public void aDelayedSignatureIsStoredThenUploaded() throws Exception {
        Merchant.activate(context);
        // The server's feature flag reaches the device only through applicationFeatures, which
        // stores it in Settings.
        server.setDelayedSignatureEnabled(true);
        new SettingsService(context).applicationFeatures(context, hash(server));
        assertTrue(new Settings(context).isDelayedSignatureEnabled());
        AuthResponse tea = pay(server, context, 30, "tea");

        SignatureActivity sign = open(SignatureActivity.class, new Intent(context, SignatureActivity.class)
                .putExtra(Extras.paymentId, tea.auth.id).putExtra(Extras.authCode, tea.auth.authCode).putExtra(Extras.sum, 30.0));
        View pad = sign.findViewById(R.id.sign);
        // Both events use the current uptime so that the move comes 10 ms after the down event in
        // the same gesture.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        click(sign, R.id.forward);
        assertTrue(await(() -> context.getString(R.string.success_put_to_queue).equals(ShadowToast.getTextOfLatestToast())));
        // The signature is queued on the device and the server does not yet have it.
        assertEquals(1, BgSignTools.getCountSign(context));
        assertNull(payment(server, tea.auth.id).signature);

        // The app asked its receiver to send; the receiver started the upload service, run here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BgSignService.class.getName(), started.getComponent().getClassName());
        // Runs the started service by hand, with flags 0 and start id 1; the queue must then empty
        // and the payment become COMPLETED.
        Robolectric.buildService(BgSignService.class, started).create().startCommand(0, 1);
        assertTrue(await(() -> BgSignTools.getCountSign(context) == 0));
        assertNotNull(payment(server, tea.auth.id).signature);
        assertEquals(Payments.COMPLETED, payment(server, tea.auth.id).status);
    }

    @Test
    public void aQueuedSignatureGivesBackItsReceipt() throws Exception {
        Merchant.activate(context);
        // Here the flag is set in Settings directly instead of through the server's features.
        new Settings(context).setUp(Settings.Key.DelayedSignatureEnabled, true);
        AuthResponse tea = pay(server, context, 15, "tea");
        Bitmap receipt = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        SignResponse queued = (SignResponse) new BillService(context).sign(tea.auth.id, new Settings(context).getDeviceId(),
                tea.auth.authCode, receipt, false, null, hash(server), false);
        assertEquals(APIResult.success_put_to_queue.code, queued.result.code);
        // The queued response hands back the very Bitmap that was passed in.
        assertSame(receipt, queued.receipt);
    }

    @Test
    public void aSignatureTheServerCannotBeReachedForIsReportedAsNotSent() throws Exception {
        Merchant.activate(context);
        AuthResponse tea = pay(server, context, 25, "tea");
        String hash = hash(server);
        // With the server stopped, sign must return a connection_timeout result rather than throw.
        server.stop();
        try {
            ResponseBase sent = new BillService(context).sign(tea.auth.id, new Settings(context).getDeviceId(), tea.auth.authCode,
                    Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), false, null, hash, false);
            assertEquals(APIResult.connection_timeout.code, sent.result.code);
        } finally {
            // Reassigns the static field so the class-wide @AfterClass stops the new server.
            server = Merchant.startServer();
        }
    }
}
