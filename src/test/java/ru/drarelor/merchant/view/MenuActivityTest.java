/*
 * Drives the main menu under Robolectric against a PaymentServer that is started once for the
 * class and stopped after it. The first test activates the device and answers the reader-type
 * chooser that the first menu visit shows. It then checks that each menu button starts its own
 * screen, that Help's home button returns to the menu, and that Back on the menu finishes both
 * open menu instances. The second test stores a reader type so that no chooser appears, waits for
 * the payment screen to finish loading, then ages the last touch and advances the main looper to
 * see the screen go home on its own.
 */
package ru.drarelor.merchant.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvoro.mpos.Screens.await;
import static ru.telvoro.mpos.Screens.click;
import static ru.telvoro.mpos.Screens.next;
import static ru.telvoro.mpos.Screens.open;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.drarelor.merchant.AppBase;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.pages.bill.PayQRActivity;
import ru.drarelor.merchant.view.pages.catalog.CatalogActivity;
import ru.drarelor.merchant.view.pages.help.HelpActivity;
import ru.drarelor.merchant.view.pages.settings.SettingsActivity;
import ru.telvoro.mpos.Merchant;
import stubs.server.PaymentServer;

/** Job 4: main menu, reader type on the first visit, going home, Back, the inactivity timeout. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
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

    @Test
    public void firstVisitAsksReaderThenEachButtonOpensItsScreenAndBackEndsTheApp() throws Exception {
        Merchant.activate(context);
        MenuActivity menu = open(MenuActivity.class, new Intent(context, MenuActivity.class));
        // The menu has only just opened, so the newest dialog is taken to be the reader chooser it
        // showed on this first visit.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.reader_type_select), shadowOf(chooser).getTitle().toString());
        // The item is picked by enum ordinal, so the test relies on the chooser listing reader
        // types in ReaderType declaration order.
        shadowOf(chooser).clickOnItem(ReaderType.kmReader.ordinal());
        // Runs the work the click posted, so the chosen value is in Settings before it is read
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ReaderType.kmReader.value(), new Settings(context).getReaderType());

        // Parallel arrays: buttons[i] must start screens[i], so both arrays must keep the same
        // length and order.
        int[] buttons = {R.id.paymentMenu, R.id.historyMenu, R.id.catalogMenu, R.id.settingsMenu, R.id.helpMenu};
        Class<?>[] screens = {PayQRActivity.class, PaymentsMenuActivity.class, CatalogActivity.class, SettingsActivity.class, HelpActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(menu, buttons[i]);
            // Only the class name of the started Intent is checked; the target screens are not
            // opened here.
            assertEquals(screens[i].getName(), next(menu).getComponent().getClassName());
        }

        HelpActivity help = open(HelpActivity.class, new Intent(context, HelpActivity.class));
        MenuActivity again = open(MenuActivity.class, new Intent(context, MenuActivity.class));
        // Once a reader type is stored, a second menu visit must not show a new chooser, so the
        // newest dialog is still the same object.
        assertSame(chooser, ShadowAlertDialog.getLatestAlertDialog());
        // The home button id is looked up by name at runtime rather than through R.id.
        click(help, context.getResources().getIdentifier("btnHome", "id", context.getPackageName()));
        Intent home = shadowOf(help).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), home.getComponent().getClassName());
        // Masking the flags checks for FLAG_ACTIVITY_CLEAR_TOP whatever other flags are set.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(help.isFinishing());

        // Back on the newer menu has to finish the first menu as well, so Back ends the app rather
        // than returning to an older menu.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(menu.isFinishing());
        assertTrue(again.isFinishing());
    }

    @Test
    public void idlePaymentScreenGoesHome() throws Exception {
        Merchant.activate(context);
        new Settings(context).setReaderType(ReaderType.symeVan.value());
        PayQRActivity pay = open(PayQRActivity.class, new Intent(context, PayQRActivity.class));
        // Waits for loading to end so that the empty-start check below is not racing the screen's
        // own startup work.
        await(() -> !pay.isInProgress());
        assertNull(shadowOf(pay).getNextStartedActivity());
        // Setting the last touch time to zero makes the user look idle since long ago, so the next
        // timed check on the screen sees the inactivity.
        AppBase.touchTime = 0;
        // Advancing the looper clock by 61 seconds runs any delayed check posted within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(MenuActivity.class.getName(), next(pay).getComponent().getClassName());
        assertTrue(pay.isFinishing());
    }
}
