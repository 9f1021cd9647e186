/*
 * Exercises the settings screen and two background services, SyncSettingsService and
 * OFDRegStatusService, against a stub payment server shared by the class. The tap helper finds a
 * list item by its title text, clicks it, drains the main looper and returns whatever activity was
 * started. Each item is then checked by where it leads or by what it writes to Settings. The
 * service tests build the services directly with Robolectric and wait until they stop themselves
 * or are no longer in progress. They then read the synced values from Settings, switching the
 * server's answers and the network state between ticks.
 */
package ru.drarelor.merchant.view.pages.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvoro.mpos.Screens.open;
import static ru.telvoro.mpos.Screens.withText;
import static ru.telvoro.mpos.Screens.await;
import static ru.telvoro.mpos.Screens.click;
import static ru.telvoro.mpos.Screens.type;
import static ru.drarelor.merchant.view.pages.bill.UnsignedPaymentTest.hash;
import static ru.drarelor.merchant.view.pages.bill.UnsignedPaymentTest.network;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.business.domain.settings.SettingType;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.pages.reader.ConfigReaderActivity;
import ru.drarelor.merchant.view.pages.secure.ActivationActivity;
import ru.drarelor.merchant.view.pages.secure.ChangePinActivity;
import ru.drarelor.merchant.view.pages.secure.PinActivity;
import ru.drarelor.merchant.utils.bg.ofd.OFDRegStatusService;
import ru.drarelor.merchant.utils.bg.ofd.OFDStatus;
import ru.drarelor.merchant.utils.bg.settings.SyncSettingsService;
import ru.drarelor.merchant.common.Extras;
import ru.telvoro.mpos.Merchant;
import stubs.server.PaymentServer;

/** Job 12: the settings list and what each item does; the feature and OFD status syncs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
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
     * Idling the main looper runs the work the click posted before the started intent is read;
     * callers ignore the result for items that only change a setting or open a dialog.
     */
    private Intent tap(SettingsActivity screen, int title) {
        withText(screen.getWindow().getDecorView(), context.getString(title)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void eachItemDoesItsJob() throws Exception {
        Merchant.activate(context);
        // With symeVan chosen, the init-reader item is not listed; after the switch to drd50
        // further down it appears, and its tap opens the reader setup.
        new Settings(context).setReaderType(ReaderType.symeVan.value());
        SettingsActivity screen = open(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        View root = screen.getWindow().getDecorView();
        // Right after activation, with no sync run, the OFD line shows the undefined-registration
        // text.
        assertNotNull(withText(root, context.getString(R.string.undefined_registration_in_ofd)));
        assertNull(withText(root, context.getString(R.string.init_reader)));

        assertEquals(ChangePinActivity.class.getName(), tap(screen, R.string.code_pin).getComponent().getClassName());
        assertEquals(ActivationActivity.class.getName(), tap(screen, R.string.reactivation).getComponent().getClassName());
        // The save-description flag starts true, and one tap on its item flips it to false.
        assertTrue(new Settings(context).getBool(SettingType.save_desc));
        tap(screen, R.string.save_desc_by_type);
        assertFalse(new Settings(context).getBool(SettingType.save_desc));

        tap(screen, R.string.reader_type);
        // The dialog's items are clicked by the enum's ordinal, so the dialog's order must follow
        // the order of ReaderType's constants; picking drd50 stores its value and opens the reader
        // configuration at once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ReaderType.drd50.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ReaderType.drd50.value(), new Settings(context).getReaderType());
        assertEquals(ConfigReaderActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ConfigReaderActivity.class.getName(), tap(screen, R.string.init_reader).getComponent().getClassName());
    }

    @Test
    public void featuresAndOfdStatusSyncedAfterThePin() throws Exception {
        server.setDelayedSignatureEnabled(true);
        // The stub server will answer the feature sync with delayed signing on, and the OFD status
        // with 2 and id 77; Settings then holds these as REGISTERED and "77".
        server.setOfdStatus(2, 77);
        Merchant.activate(context);
        PinActivity pin = open(PinActivity.class, new Intent(context, PinActivity.class).putExtra(Extras.goHome, true));
        type(pin, R.id.editPin, Merchant.PIN);
        // The right PIN at start-up starts both sync services. They are taken from the
        // started-service queue, sync first and then OFD, and run by hand because Robolectric does
        // not run started services on its own.
        click(pin, R.id.btnOk);
        ShadowApplication app = shadowOf((Application) context);
        Service sync = Robolectric.buildService(SyncSettingsService.class, app.getNextStartedService()).create().startCommand(0, 1).get();
        Service ofd = Robolectric.buildService(OFDRegStatusService.class, app.getNextStartedService()).create().startCommand(0, 1).get();
        // Each service stops itself once done; await polls until both have.
        assertTrue(await(() -> shadowOf(sync).isStoppedBySelf() && shadowOf(ofd).isStoppedBySelf()));
        Settings settings = new Settings(context);
        assertTrue(settings.isDelayedSignatureEnabled());
        assertEquals(OFDStatus.REGISTERED, settings.getOFDRegStatus());
        assertEquals("77", settings.getOfdKkmId());
        // That answer ended the polling: a later change on the server is not fetched.
        server.setOfdStatus(3, 78);
        // Eleven minutes of looper time is more than the ten the retry test below needs for its
        // next tick, so a poll still scheduled would have run and fetched status 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        // await must give up here: the status has to stay REGISTERED for its whole wait.
        assertFalse(await(() -> settings.getOFDRegStatus() != OFDStatus.REGISTERED));
        SettingsActivity screen = open(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        assertNotNull(withText(screen.getWindow().getDecorView(), context.getString(R.string.registered_in_ofd)));
    }

    @Test
    public void anOfflineTickOrAnUnregisteredAnswerIsTriedAgain() throws Exception {
        server.setDelayedSignatureEnabled(true);
        server.setOfdStatus(1, 0);
        Merchant.activate(context);
        Settings settings = new Settings(context);
        // Built directly with the activation hash the stub server holds, instead of being started
        // by the PIN screen.
        ServiceController<OFDRegStatusService> ofd = Robolectric.buildService(OFDRegStatusService.class,
                new Intent(context, OFDRegStatusService.class).putExtra("hash", hash(server))).create().startCommand(0, 1);
        assertTrue(await(() -> !ofd.get().isInProgress()));
        // Status 1 is stored as NOT_REGISTERED, an answer that keeps the polling going.
        assertEquals(OFDStatus.NOT_REGISTERED, settings.getOFDRegStatus());
        // With the network off, the feature sync gets no answer, so delayed signing stays off in
        // Settings.
        network(context, false);
        ServiceController<SyncSettingsService> sync = Robolectric.buildService(SyncSettingsService.class,
                new Intent(context, SyncSettingsService.class).putExtra("hash", hash(server))).create().startCommand(0, 1);
        assertTrue(await(() -> !sync.get().isInProgress()));
        assertFalse(settings.isDelayedSignatureEnabled());

        server.setOfdStatus(2, 5);
        network(context, true);
        // The server now answers registered and the network is back; ten minutes of looper time
        // lets both services run their next tick, store the new values and stop themselves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(await(() -> shadowOf(sync.get()).isStoppedBySelf() && shadowOf(ofd.get()).isStoppedBySelf()));
        assertTrue(settings.isDelayedSignatureEnabled());
        assertEquals(OFDStatus.REGISTERED, settings.getOFDRegStatus());
    }

    @Test
    public void eachNewReceiptTakesTheNextNumber() {
        Settings settings = new Settings(context);
        // Whatever number the counter starts from, two calls in a row return consecutive values.
        int first = settings.incReceiptNumber();
        assertEquals(first + 1, settings.incReceiptNumber());
    }
}
