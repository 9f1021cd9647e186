/*
 * Tests activation against the payment server: the screen's local input checks, a refused and an
 * accepted account/code pair, and the move back to activation once the server revokes the device.
 * It also tests registration reached from the activation screen. enter types the account and code
 * and presses run. alert waits for the latest showing dialog that is not a progress dialog and
 * returns its message. The server records activations and registrations, so the tests can read
 * what was sent.
 */
package ru.drarelor.merchant.view.pages.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvoro.mpos.Screens.await;
import static ru.telvoro.mpos.Screens.click;
import static ru.telvoro.mpos.Screens.next;
import static ru.telvoro.mpos.Screens.open;
import static ru.telvoro.mpos.Screens.type;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.pages.statistic.PayInfoActivity;
import ru.drarelor.merchant.view.pages.statistic.StatisticType;
import ru.telvoro.mpos.Merchant;
import stubs.server.PaymentServer;

/** Job 2: activation by account and code, reactivation on need_reactivation, registration. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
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
     * Application context, through which Settings reads what activation stored.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static void enter(ActivationActivity screen, String account, String code) {
        type(screen, R.id.editAccount, account);
        type(screen, R.id.editCode, code);
        click(screen, R.id.btnRun);
    }

    /** The message of the alert the screen shows, waiting for it. */
    private static String alert() throws InterruptedException {
        AlertDialog[] shown = new AlertDialog[1];
        // ProgressDialog extends AlertDialog, so the check lets a progress dialog that is still
        // the latest go by and waits for the alert.
        await(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && shown[0].isShowing()
                && !(shown[0] instanceof ProgressDialog));
        return shadowOf(shown[0]).getMessage().toString();
    }

    @Test
    public void goodPairIsStoredAndLeadsToPinSetup() throws Exception {
        // The device's Android id (Robolectric's device has none of its own).
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ActivationActivity screen = open(ActivationActivity.class, new Intent(context, ActivationActivity.class));
        // An empty account is rejected on the device with a toast.
        enter(screen, "", "123456");
        assertEquals(context.getString(R.string.enter_account_and_code), ShadowToast.getTextOfLatestToast());
        // Clearing recorded toasts stops the next assertion from matching the first toast.
        ShadowToast.reset();
        enter(screen, "1001", "12a456");
        assertEquals(context.getString(R.string.enter_account_and_code), ShadowToast.getTextOfLatestToast());
        // Neither of the two bad entries reached the server.
        assertTrue(server.activations().isEmpty());

        // A well-formed but wrong code does reach the server. Its refusal is shown as an alert,
        // and no device id is stored.
        enter(screen, "1001", "999999");
        assertEquals("Wrong account or activation code", alert());
        assertNull(new Settings(context).getDeviceId());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        enter(screen, String.valueOf(Merchant.ACCOUNT), String.valueOf(Merchant.CODE));
        assertEquals(SetupPinActivity.class.getName(), next(screen).getComponent().getClassName());
        // The one activation the server recorded. Its id, hash and terminal id must equal what
        // Settings now holds, and its deviceId the Android id set above.
        PaymentServer.Activation a = server.activations().get(0);
        Settings settings = new Settings(context);
        assertEquals(String.valueOf(a.id), settings.getDeviceId());
        assertEquals(a.hash, settings.getEncryptHash());
        assertEquals("Merchant 1001", settings.getCompany());
        assertEquals("1001", settings.getMerchantId());
        assertEquals(a.terminalId, settings.getString(Settings.Key.tId));
        assertEquals("a1b2c3d4e5f60718", a.deviceId);
    }

    @Test
    public void revokedDeviceIsSentToActivation() throws Exception {
        Merchant.activate(context);
        // After the server revokes the stored device id, opening a payment detail must send the
        // app back to activation.
        server.revokeActivation(new Settings(context).getDeviceId());
        PayInfoActivity detail = open(PayInfoActivity.class, new Intent(context, PayInfoActivity.class)
                .putExtra(Extras.paymentId, "1").putExtra(Extras.type, StatisticType.approved));
        assertEquals(ActivationActivity.class.getName(), next(detail).getComponent().getClassName());
    }

    @Test
    public void registrationFromActivation() throws Exception {
        ActivationActivity activation = open(ActivationActivity.class, new Intent(context, ActivationActivity.class));
        click(activation, R.id.btnRegistration);
        RegistrationActivity screen = (RegistrationActivity) open(next(activation));
        type(screen, R.id.regEmail, "shop.example.com");
        type(screen, R.id.regPhone, "+7 912 345-67-89");
        type(screen, R.id.regPassword, "secret1");
        type(screen, R.id.regClientId, "42");
        click(screen, R.id.btnRun);
        // An address without "@" is rejected on the device with an alert, and nothing reaches the
        // server.
        assertEquals("Wrong e-mail: shop.example.com", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(server.registrations().isEmpty());

        type(screen, R.id.regEmail, "shop@example.com");
        click(screen, R.id.btnRun);
        assertEquals(context.getString(R.string.registration_done), alert());
        Map<String, String> r = server.registrations().get(0);
        assertEquals("shop@example.com", r.get("Email"));
        // The phone typed with a plus, spaces and dashes reaches the server as its digits only.
        assertEquals("79123456789", r.get("Phone"));
        assertEquals("42", r.get("ClientId"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle runs what the done alert's OK posted; after it the registration screen is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
