/*
 * Tests the DPP-250 receipt print screen's Bluetooth connection timeout and retry, and the report
 * screen's handling of a report the server cannot give. printScreen saves the printer address,
 * turns the shadow adapter on and bonds the device, then opens the receipt screen for payment "1".
 * later moves the main looper's clock ahead, and press clicks a button on the latest dialog and
 * runs what that posts. Together the timing tests show that an attempt switches Bluetooth off more
 * than 20 and at most 50 seconds after it starts.
 */
package ru.drarelor.merchant.view.pages.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvoro.mpos.Screens.await;
import static ru.telvoro.mpos.Screens.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Date;

import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.utils.Settings;
import ru.telvoro.mpos.Merchant;
import stubs.server.PaymentServer;

/** The DPP-250 print screens: connecting to the paired printer, and the reports asked of the server. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    /**
     * Bluetooth hardware address of the printer. The same string is saved in Settings and used to
     * look up the device to bond.
     */
    private static final String PRINTER = "00:11:22:33:44:55";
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
     * The default adapter, whose shadow lets the tests set and read its enabled state.
     */
    private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

    /** The receipt screen of a payment whose receipt has not come, with the printer paired and Bluetooth on. */
    private PrintReceiptActivity printScreen() {
        // All three are set before the screen opens, so its start-up sees the printer saved,
        // Bluetooth on and the device bonded.
        new Settings(context).saveDpp250(PRINTER);
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(bluetooth.getRemoteDevice(PRINTER)).setBondState(BluetoothDevice.BOND_BONDED);
        return open(PrintReceiptActivity.class, new Intent(context, PrintReceiptActivity.class).putExtra(Extras.paymentId, "1"));
    }

    private static void later(int seconds) {
        // idleFor moves the main looper's clock ahead and runs every task due within that span, so
        // delayed timeouts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void press(int button) {
        // Acts on the most recently shown dialog. The following idle runs whatever the click
        // posted to the main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anotherAttemptAfterATimeoutConnectsAgain() {
        PrintReceiptActivity screen = printScreen();
        later(50);
        // Fifty seconds with no connection leave Bluetooth switched off and a timeout dialog
        // shown; its positive button asks to enable Bluetooth again.
        assertFalse(bluetooth.isEnabled());
        AlertDialog timedOut = ShadowAlertDialog.getLatestAlertDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent enable = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(bluetooth).setEnabled(true);
        // Returning RESULT_OK for the enable request, with Bluetooth back on, makes the screen
        // start a new attempt.
        shadowOf(screen).receiveResult(enable, Activity.RESULT_OK, null);
        // The new attempt is watched as the first was: it too times out and asks again.
        later(50);
        assertFalse(bluetooth.isEnabled());
        // A different dialog object proves a second timeout was raised, not that the first dialog
        // is still on screen.
        assertNotSame(timedOut, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anotherAttemptAfterAPrinterErrorIsWatchedFromItsStart() {
        PrintReceiptActivity screen = printScreen();
        later(40);
        // The error comes 40 s into the first attempt. Twenty seconds after the retry the clock
        // stands at 60 s, past the first attempt's 50 s limit, yet Bluetooth is still on, so the
        // watch restarted. Another 30 s, 50 s after the retry, and it is off.
        screen.error("Failed to print");
        press(DialogInterface.BUTTON_POSITIVE);
        later(20);
        assertTrue(bluetooth.isEnabled());
        later(30);
        assertFalse(bluetooth.isEnabled());
    }

    @Test
    public void aZReportTheServerCannotGiveIsNotReturnedAsDone() throws Exception {
        Merchant.activate(context);
        GenerateReportActivity screen = open(GenerateReportActivity.class, new Intent(context, GenerateReportActivity.class)
                .putExtra(Extras.reportType, PrintedReceiptType.z_report.toString()).putExtra(Extras.dateTime, new Date()));
        // Waits for the dialog that the failed report request brings up.
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // The screen closes with result code 20, so the caller does not receive the report as
        // done.
        assertEquals(20, shadowOf(screen).getResultCode());
    }
}
