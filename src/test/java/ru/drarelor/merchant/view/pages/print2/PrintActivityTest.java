/*
 * Checks that the fiscal printer screen prints a card payment's receipt once, even after pausing
 * and resuming. The screen's printerManager is swapped for a dynamic proxy that counts printBuy
 * calls and posts success back to the screen on the main looper. The clock is then advanced six
 * seconds before and after a pause and resume.
 */
package ru.drarelor.merchant.view.pages.print2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.time.Duration;

import ru.drarelor.lib.print.IPrinterManager;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.PaymentType;

/** The fiscal printer screen prints the receipt of a payment once. */
@RunWith(RobolectricTestRunner.class)
public class PrintActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aPrintedReceiptIsNotPrintedAgainWhenTheScreenComesBack() {
        ActivityController<PrintActivity> controller = Robolectric.buildActivity(PrintActivity.class,
                new Intent(context, PrintActivity.class).putExtra(Extras.paymentType, PaymentType.card)
                        .putExtra(Extras.sum, 150.0).putExtra(Extras.desc, "Кофе")).setup();
        PrintActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // A fiscal printer that prints each receipt it is given and then reports success.
        int[] printed = {0};
        // printBuy is counted only if it runs after this point, so the print must come from work
        // the screen runs later on the main looper. Every method of the proxy returns null.
        screen.printerManager = (IPrinterManager) Proxy.newProxyInstance(IPrinterManager.class.getClassLoader(),
                new Class[]{IPrinterManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("printBuy")) {
                        printed[0]++;
                        // success is posted rather than called directly, so it arrives on the main
                        // looper after printBuy has returned.
                        new Handler(Looper.getMainLooper()).post(() -> screen.success("printed"));
                    }
                    return null;
                });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, printed[0]);
        // Pausing and resuming brings the screen back. The count staying at 1 shows that resuming
        // starts no second print.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, printed[0]);
    }
}
