/*
 * Drives the DRD50 card reader flows through real activities: configuring the reader with the
 * server, then card payments by swipe and by chip. Before each test, drd50Chosen activates the
 * merchant and selects the DRD50 reader type. It also resets the static fields of
 * CardReaderService and ConfigureReaderService, which both the services and the test read, and the
 * server's EMV applications and decision. The private open, next and await helpers chain the
 * screens: each screen is built from the intent the previous one started, and the main looper's
 * clock advances until the expected screen or dialog appears. registerReader registers the reader
 * through ReaderService directly, so payment tests skip the configuration screen.
 */
package ru.drarelor.merchant.view.pages.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.business.services.ReaderService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.utils.Msg;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.MenuActivity;
import ru.drarelor.merchant.view.pages.bill.PayQRActivity;
import ru.drarelor.merchant.view.pages.bill.ReceiptActivity;
import ru.drarelor.merchant.view.pages.bill.SignatureActivity;
import ru.drarelor.merchant.view.pages.secure.HashStore;
import ru.drd50.lib.CardReaderService;
import ru.drd50.lib.ConfigureReaderService;
import ru.telvoro.mpos.Merchant;
import ru.telvoro.mpos.view.pages.reader.ConfirmCardActivity;
import stubs.server.PaymentServer;
import stubs.server.Payments;

/**
 * Job 8: the DRD50 Bluetooth reader through the real screens, bound to the reader library
 * stand-ins by the app's own bindService (Robolectric binds the real services).
 */
@RunWith(RobolectricTestRunner.class)
public class Drd50ReaderTest {
    /**
     * Started once for the class and shared by its tests, which add payments and readers to it.
     */
    private static PaymentServer server;
    private Application app;
    /**
     * Controller of the screen open last opened. It is kept so that screen can be paused when the
     * next one opens and recreated to test a turn of the device.
     */
    private ActivityController<? extends Activity> current;

    @BeforeClass
    public static void startServer() {
        server = Merchant.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void drd50Chosen() throws Exception {
        // Makes Robolectric bind the app's bindService calls to the real service classes. It is
        // cleared after each test, so other tests keep the default.
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        Merchant.activate(app);
        new Settings(app).setReaderType(ReaderType.drd50.value());
        // Nothing in the audio jack, as the phone reports it (a sticky broadcast).
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // A serial new to each test: nanoTime modulo one million gives a suffix of up to six
        // digits, such as "DRD123456". The server keeps readers by serial, so a fresh one keeps
        // the tests from seeing each other's registration.
        String serial = "DRD" + System.nanoTime() % 1000000;
        CardReaderService.serialNumber = serial;
        CardReaderService.aesKeyVersion = "3";
        CardReaderService.rsaKeyVersion = "2";
        CardReaderService.aesMsKeyVersion = "5";
        // Null until a test sets the swiped track or chip data it wants the reader to report.
        CardReaderService.track = null;
        CardReaderService.chip = null;
        ConfigureReaderService.keyKek = "1";
        ConfigureReaderService.encryptedAesKeyValue = "9F2F0116E4DC5610989C1881F641D8B1";
        ConfigureReaderService.reader = serial;
        // resetConfig, key and chunks start null, so a test can check what configuration wrote
        // into them.
        ConfigureReaderService.resetConfig = ConfigureReaderService.key = null;
        ConfigureReaderService.chunks = null;
        // An empty application list and a null decision undo whatever an earlier test set on the
        // shared server.
        server.setEmvApplications();
        server.setEmvDecision(null);
    }

    @After
    public void realBindingsOff() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void configurationRegistersLoadsConfigAndKey() throws Exception {
        ConfigReaderActivity screen = (ConfigReaderActivity) open(new Intent(app, ConfigReaderActivity.class));
        assertTrue(await(() -> visible(screen, R.id.btnInit)));
        screen.findViewById(R.id.btnInit).performClick();
        assertTrue(await(() -> visible(screen, R.id.btnOk)));
        // Configuration left a reset command, config chunks equal to those the server stored for
        // this reader's serial, and a key.
        assertNotNull(ConfigureReaderService.resetConfig);
        assertFalse(ConfigureReaderService.chunks.isEmpty());
        assertEquals(server.readers().get(CardReaderService.serialNumber).chunks, ConfigureReaderService.chunks);
        assertNotNull(ConfigureReaderService.key);
        screen.findViewById(R.id.btnOk).performClick();
        // Pressing OK closes the screen with the success_config_reader code.
        assertEquals(APIResult.success_config_reader.code, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void configurationRefusedByTheServerShowsItsError() throws Exception {
        // Without an RSA key version the server refuses the reader. The screen shows its error,
        // then goes back to the menu without writing a key.
        CardReaderService.rsaKeyVersion = null;
        ConfigReaderActivity screen = (ConfigReaderActivity) open(new Intent(app, ConfigReaderActivity.class));
        assertTrue(await(() -> visible(screen, R.id.btnInit)));
        screen.findViewById(R.id.btnInit).performClick();
        AlertDialog alert = alert("Reader is not identified");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MenuActivity.class.getName(), next(screen).getComponent().getClassName());
        assertNull(ConfigureReaderService.key);
    }

    @Test
    public void configuredReaderIsStillShownConfiguredWhenTheScreenTurns() throws Exception {
        ConfigReaderActivity screen = (ConfigReaderActivity) open(new Intent(app, ConfigReaderActivity.class));
        assertTrue(await(() -> visible(screen, R.id.btnInit)));
        screen.findViewById(R.id.btnInit).performClick();
        assertTrue(await(() -> visible(screen, R.id.btnOk)));
        // recreate rebuilds the current configuration screen as a configuration change would. The
        // new activity must still show OK, not Init.
        Activity turned = current.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(visible(turned, R.id.btnInit));
        assertTrue(visible(turned, R.id.btnOk));
    }

    @Test
    public void swipeIsConfirmedAuthorisedSignedAndGoesToReceipt() throws Exception {
        registerReader();
        CardReaderService.track = ";4111111111111111=27121010000000000000?";
        // pay gives the payment screen, next its reader intent, open shows the reader, and next
        // gives the confirmation intent.
        Intent confirm = next(open(next(pay("250"))));
        assertEquals(ConfirmCardActivity.class.getName(), confirm.getComponent().getClassName());
        // The confirmation intent must carry the last digits 1111, plus the serial and AES MS key
        // version set in drd50Chosen.
        assertEquals("1111", confirm.getStringExtra(Extras.lastDigits));
        assertEquals(CardReaderService.serialNumber, confirm.getStringExtra("serialNumber"));
        assertEquals("5", confirm.getStringExtra("aesMsKeyVersion"));
        Activity confirmScreen = open(confirm);
        ((TextView) confirmScreen.findViewById(R.id.lastDigitsInput)).setText("1111");
        // Confirmation leads to the authorisation screen, and authorisation leads to the signature
        // screen.
        Intent sign = next(open(next(confirmScreen)));
        assertEquals(SignatureActivity.class.getName(), sign.getComponent().getClassName());
        // The payment the server recorded last is the one just made; its id must reach the
        // signature screen.
        Payments.Payment payment = last(server.payments());
        assertEquals(payment.id, sign.getStringExtra(Extras.paymentId));
        assertEquals(CardReaderService.serialNumber, payment.reader);
        Activity signScreen = open(sign);
        View pad = signScreen.findViewById(R.id.sign);
        // A down at (10,10) and a move to (60,40) draw a stroke, so the pad is not empty when
        // forward is pressed.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        signScreen.findViewById(R.id.forward).performClick();
        assertEquals(ReceiptActivity.class.getName(), next(signScreen).getComponent().getClassName());
    }

    @Test
    public void swipedChipCardIsSentToTheChip() throws Exception {
        registerReader();
        // This track differs from the one in the swipe test only after the separator. This time
        // authorisation ends in a dialog asking for the chip.
        CardReaderService.track = ";4111111111111111=27122010000000000000?";
        Activity payScreen = pay("250");
        Intent reader = next(payScreen);
        Activity confirmScreen = open(next(open(reader)));
        ((TextView) confirmScreen.findViewById(R.id.lastDigitsInput)).setText("1111");
        Activity authScreen = open(next(confirmScreen));
        alert("Insert the card by its chip").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(APIResult.plug_card_by_chip.code, shadowOf(authScreen).getResultCode());
        // The confirmation and reader screens pass the result on unchanged to the payment screen,
        // which opens the reader again for the chip.
        shadowOf(payScreen).receiveResult(reader, APIResult.plug_card_by_chip.code, null);
        Intent again = next(payScreen);
        assertEquals(CardReaderActivity.class.getName(), again.getComponent().getClassName());
        Activity readerAgain = open(again);
        // The reopened reader screen must reach its prompt to enter or swipe a card.
        assertTrue(await(() -> visible(readerAgain, R.id.enterOrSwipeCardBox)));
    }

    @Test
    public void chipPaymentWithApplicationChoiceGoesToSignature() throws Exception {
        registerReader();
        CardReaderService.chip = "5A0841111111111111119F2701809F360200A1";
        // Two applications on the server make the reader screen ask which to use; item 1 picks the
        // second.
        server.setEmvApplications("VISA CREDIT", "VISA ELECTRON");
        Activity reader = open(next(pay("1500")));
        AlertDialog chooser = alert(app.getString(R.string.reader_select_card_app));
        shadowOf(chooser.getListView()).performItemClick(1);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once an application is chosen, the payment is authorised. The signature intent must
        // carry both the payment id and an auth code.
        Intent sign = next(reader);
        assertEquals(SignatureActivity.class.getName(), sign.getComponent().getClassName());
        assertNotNull(sign.getStringExtra(Extras.paymentId));
        assertNotNull(sign.getStringExtra(Extras.authCode));
    }

    @Test
    public void applicationListAnsweredAsAnAppListResponseIsOffered() throws Exception {
        registerReader();
        CardReaderService.chip = "5A0841111111111111119F2701809F360200A1";
        server.setEmvApplications("VISA CREDIT", "VISA ELECTRON");
        CardReaderActivity reader = (CardReaderActivity) open(next(pay("1500")));
        AlertDialog first = alert(app.getString(R.string.reader_select_card_app));
        // The reader library can send the card's answer for the application list under this key.
        reader.getHandler().sendMessage(Msg.get("responseAppList", CardReaderService.chip));
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != first));
        AlertDialog chooser = alert(app.getString(R.string.reader_select_card_app));
        // One row for each of the two applications set on the server.
        assertEquals(2, chooser.getListView().getCount());
    }

    @Test
    public void chipWithOneApplicationUpToTheLimitGoesToReceipt() throws Exception {
        registerReader();
        CardReaderService.chip = "5A0841111111111111119F2701809F360200A1";
        // With no application list set and an amount of 500, the chip payment opens the receipt
        // screen directly, for the payment the server recorded last.
        Intent receipt = next(open(next(pay("500"))));
        assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals(last(server.payments()).id, receipt.getStringExtra(Extras.paymentId));
    }

    @Test
    public void chipOnAnUnregisteredReaderOrDeclinedByTheCard() throws Exception {
        CardReaderService.chip = "5A0841111111111111119F2701809F360200A1";
        Activity reader = open(next(pay("500")));
        // Before registerReader the server does not know this reader, so the screen reports it not
        // initialised, and OK leads to configuration.
        alert(app.getString(R.string.reader_not_init)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ConfigReaderActivity.class.getName(), next(reader).getComponent().getClassName());

        registerReader();
        // The reader is registered this time, but the server's "declined" decision ends in
        // payment_dont_aprooved and a return to the menu.
        server.setEmvDecision("declined");
        Activity declined = open(next(pay("500")));
        alert(app.getString(R.string.payment_dont_aprooved)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MenuActivity.class.getName(), next(declined).getComponent().getClassName());
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list; it is called only after a payment has been made.
        return list.get(list.size() - 1);
    }

    /** The payment screen with the amount and a description entered; it opens the reader. */
    private Activity pay(String amount) throws Exception {
        Activity screen = open(new Intent(app, PayQRActivity.class));
        ((TextView) screen.findViewById(R.id.sumView)).setText(amount);
        TextView desc = screen.findViewById(R.id.descView);
        desc.setText("Coffee");
        // The Done action submits the form as the keyboard's Done key would, so the payment screen
        // starts the reader without a button click.
        desc.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return screen;
    }

    /** The reader registered to the merchant, as the configuration screen leaves it. */
    private void registerReader() {
        // The hash comes from HashStore for a plain Activity built here. The key versions, values
        // and serial are the ones the services report, so the server's record matches the reader.
        String hash = HashStore.getHash(Robolectric.buildActivity(Activity.class).get());
        assertEquals(APIResult.success, new ReaderService(app).register(new Settings(app).getDeviceId(), hash,
                CardReaderService.aesKeyVersion, ConfigureReaderService.keyKek, CardReaderService.aesMsKeyVersion,
                ConfigureReaderService.encryptedAesKeyValue, ConfigureReaderService.reader, CardReaderService.rsaKeyVersion,
                CardReaderService.serialNumber).result);
    }

    /** Opens the screen an intent names, pausing the one before as Android does. */
    private Activity open(Intent intent) throws Exception {
        // Only the last controller is kept: the screen before is paused once, then left as it is.
        if (current != null) current.pause();
        // The activity class is loaded from the intent's component name and given a copy of the
        // intent. setup runs create, start and resume.
        current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                new Intent(intent)).setup();
        return current.get();
    }

    private static Intent next(Activity screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The supplier stores the intent while testing it, so the one that made the condition true
        // is returned. getNextStartedActivity also removes it from the queue.
        await(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        // After all rounds pass with no intent, the test fails and names the screen that started
        // nothing.
        assertNotNull("no next screen from " + screen.getClass().getSimpleName(), next[0]);
        return next[0];
    }

    /** The dialog showing this title or message, waiting for it. */
    private static AlertDialog alert(String text) throws InterruptedException {
        assertTrue("no dialog " + text, await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog matches on either its title or its message. String.valueOf turns a missing
            // title into "null", so the comparison cannot throw.
            return d != null && d.isShowing() && (text.equals(String.valueOf(shadowOf(d).getTitle()))
                    || text.equals(String.valueOf(shadowOf(d).getMessage())));
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static boolean visible(Activity screen, int id) {
        // The screen must contain the view; findViewById finding nothing makes this throw.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Idles the main looper, 0.5 s of its clock a round, until the condition holds (up to 100 rounds). */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // Each round moves the looper clock 500 ms, so the 100 rounds cover 50 s of it. The
            // real 50 ms sleep gives work on other threads, which the looper clock does not move,
            // time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        // Reached after 50 s of looper time and about 5 s of real sleep without the condition
        // holding.
        return false;
    }
}
