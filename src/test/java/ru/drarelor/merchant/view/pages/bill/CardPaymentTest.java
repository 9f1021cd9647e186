/*
 * Walks card payments from the payment screen through the reader, the last-digits check,
 * authorisation and signature to the receipt, and checks each step's effect on the payments the
 * shared PaymentServer records. Each test starts from an activated device with the symeVan reader
 * type and card payments unblocked. readCard binds CardReaderService to the reader screen by hand
 * and feeds it TRACK. authorize enters the matching last digits, and last() reads the newest
 * recorded payment. The QR-bill tests pass text through scan, which returns CaptureActivity's
 * result to the payment screen, and one test calls BillService.auth directly.
 */
package ru.drarelor.merchant.view.pages.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvoro.mpos.Screens.await;
import static ru.telvoro.mpos.Screens.click;
import static ru.telvoro.mpos.Screens.next;
import static ru.telvoro.mpos.Screens.open;
import static ru.telvoro.mpos.Screens.type;
import static ru.telvoro.mpos.Screens.withText;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Messenger;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.zxing.client.android.CaptureActivity;

import java.time.Duration;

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
import org.robolectric.shadows.ShadowToast;

import ru.cardreader.lib.CardReaderService;
import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.business.services.BillService;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.bg.ofd.OFDStatus;
import ru.drarelor.merchant.view.MenuActivity;
import ru.drarelor.merchant.view.pages.help.HelpActivity;
import ru.drarelor.merchant.view.pages.reader.CardReaderActivity;
import ru.telvoro.mpos.Merchant;
import ru.telvoro.mpos.view.pages.reader.ConfirmCardActivity;
import stubs.server.PaymentServer;
import stubs.server.Payments;

/** Jobs 5, 6 and 7: card payment on the audio-jack reader, demo payment from Help, QR-coded bill. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {
    /**
     * The tests expect the reader to report 5677 as this card's last digits, which is why
     * authorize types "5677".
     */
    private static final String TRACK = ";4276550012345677=25121010000000000000?";
    private static PaymentServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = Merchant.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void activate() throws Exception {
        // Runs before every test, so each one starts activated, with symeVan stored so that no
        // reader chooser appears.
        Merchant.activate(context);
        new Settings(context).setReaderType(ReaderType.symeVan.value());
        // Reset on every run because the server is shared and
        // paymentScreenRefusesMissingFieldsAndBlockedCards sets status 1.
        server.setBlockStatus(0);
    }

    @Test
    public void cardPaymentFromMenuIsSignedAndReceiptSent() throws Exception {
        MenuActivity menu = open(MenuActivity.class, new Intent(context, MenuActivity.class));
        click(menu, R.id.paymentMenu);
        Activity pay = open(next(menu));
        type(pay, R.id.sumView, "150.50");
        click(pay, R.id.btnChooser);
        // Takes the chooser's first entry; readCard then asserts that this led to
        // CardReaderActivity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Activity confirm = readCard(pay);
        // The reader screen passes the swiped card's last four digits on in the lastDigits extra.
        assertEquals("5677", confirm.getIntent().getStringExtra("lastDigits"));
        Activity sign = authorize(confirm);
        Payments.Payment payment = last();
        // "150.50" typed into the sum field must reach the server as exactly 150.50, hence a delta
        // of 0.
        assertEquals(150.50, payment.amount, 0);
        // No description was typed, so the server is expected to receive the default_desc string.
        assertEquals(context.getString(R.string.default_desc), payment.description);
        assertEquals("5677", payment.card.last4());
        assertEquals(Payments.AUTHED, payment.status);

        // A down event followed by a move draws a stroke, so the pad has a signature to send.
        sign.findViewById(R.id.sign).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        sign.findViewById(R.id.sign).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        click(sign, R.id.forward);
        Activity receipt = open(next(sign));
        assertEquals(ReceiptActivity.class, receipt.getClass());
        // GIF data begins with the ASCII bytes "GIF8", so this checks that an image in that format
        // was uploaded.
        assertEquals("GIF8", new String(payment.signature, 0, 4));
        type(receipt, R.id.edtEmail, "buyer@example.com");
        type(receipt, R.id.phone, "+7 916 123-45-67");
        click(receipt, R.id.button1);
        assertEquals(MenuActivity.class.getName(), next(receipt).getComponent().getClassName());
        // Both an e-mail and a phone were entered, so two receipts are expected; in the first,
        // element 1 holds the e-mail address.
        assertEquals(2, payment.receipts.size());
        assertEquals("buyer@example.com", payment.receipts.get(0)[1]);
    }

    @Test
    public void paymentScreenRefusesMissingFieldsAndBlockedCards() throws Exception {
        Activity pay = open(PayQRActivity.class, new Intent(context, PayQRActivity.class));
        EditText desc = pay.findViewById(R.id.descView);
        // Done with an empty sum is refused before the description is looked at; the sum is
        // checked first, then the description.
        desc.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(context.getString(R.string.enter_sum), ShadowToast.getTextOfLatestToast());
        type(pay, R.id.sumView, "10");
        desc.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(context.getString(R.string.enter_desc), ShadowToast.getTextOfLatestToast());
        // Neither refusal may start the next screen.
        assertEquals(null, shadowOf(pay).getNextStartedActivity());

        server.setBlockStatus(1);
        Activity blocked = open(PayQRActivity.class, new Intent(context, PayQRActivity.class));
        // The block status is learned in the background, so the test waits until the alert is
        // actually showing.
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.payment_by_card_blocked), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blocked.isFinishing());
        // Dismissing the alert finishes the screen with the payment_cannot_processing code as its
        // result.
        assertEquals(APIResult.payment_cannot_processing.code, shadowOf(blocked).getResultCode());
    }

    @Test
    public void aPaymentOnAnOfdRegisteredDeviceReachesTheReceiptScreen() throws Exception {
        // With OFD registration set, the VAT field is filled in as well, and the path must still
        // end on ReceiptActivity.
        new Settings(context).setUp(Settings.Key.OfdRegStatus, OFDStatus.REGISTERED.getValue());
        Activity pay = open(PayQRActivity.class, new Intent(context, PayQRActivity.class));
        type(pay, R.id.vatView, "20");
        type(pay, R.id.sumView, "40");
        type(pay, R.id.descView, "Soup");
        ((EditText) pay.findViewById(R.id.descView)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Activity sign = authorize(readCard(pay));
        sign.findViewById(R.id.sign).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        click(sign, R.id.forward);
        assertEquals(ReceiptActivity.class.getName(), next(sign).getComponent().getClassName());
    }

    @Test
    public void threeWrongLastDigitsGoHome() throws Exception {
        Activity confirm = readCard(payScreen("10", "Tea"));
        // Each pass types wrong digits, idles so the error dialog appears, then dismisses it;
        // after the third pass the screen is expected to go home.
        for (int i = 0; i < 3; i++) {
            type(confirm, R.id.lastDigitsInput, "1111");
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(MenuActivity.class.getName(), next(confirm).getComponent().getClassName());
        // Wrong digits must never reach authorisation, so no payment described "Tea" may exist.
        assertTrue(server.payments().stream().noneMatch(p -> "Tea".equals(p.description)));
    }

    @Test
    public void paymentIsVoidedOrLeftUnsignedAndBadContactsAreRefused() throws Exception {
        Activity sign = authorize(readCard(payScreen("20", "Cake")));
        // Backing out of the signature and confirming is expected to void the authorised payment
        // on the server.
        click(sign, R.id.btnBackPayment);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MenuActivity.class.getName(), next(sign).getComponent().getClassName());
        assertEquals(Payments.VOIDED, last().status);

        sign = authorize(readCard(payScreen("30", "Pie")));
        // Continuing without drawing, once confirmed, still uploads a GIF signature and opens the
        // receipt screen.
        click(sign, R.id.btnContinue);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity receipt = open(next(sign));
        assertEquals("GIF8", new String(last().signature, 0, 4));
        // "12345" must be refused as a phone number; then the phone is cleared so that only the
        // bad e-mail is under test.
        type(receipt, R.id.phone, "12345");
        click(receipt, R.id.button1);
        assertEquals(context.getString(R.string.phone_number_is_wrong), ((EditText) receipt.findViewById(R.id.phone)).getError().toString());
        type(receipt, R.id.phone, "");
        type(receipt, R.id.edtEmail, "buyer@");
        click(receipt, R.id.button1);
        assertEquals(context.getString(R.string.email_is_wrong), ((EditText) receipt.findViewById(R.id.edtEmail)).getError().toString());
        assertEquals(null, shadowOf(receipt).getNextStartedActivity());
        // Neither refusal may send a receipt or start another screen.
        assertEquals(0, last().receipts.size());
    }

    @Test
    public void demoPaymentFromHelpIsATestPayment() throws Exception {
        HelpActivity help = open(HelpActivity.class, new Intent(context, HelpActivity.class));
        click(help, R.id.demoPayment);
        Intent started = next(help);
        // Help's demo button starts the payment screen with demo set to true, and the server must
        // record the payment as a test payment.
        assertTrue(started.getBooleanExtra("demo", false));
        Activity pay = open(started);
        type(pay, R.id.sumView, "5");
        type(pay, R.id.descView, "Demo");
        ((EditText) pay.findViewById(R.id.descView)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Activity sign = authorize(readCard(pay));
        Payments.Payment payment = last();
        assertTrue(payment.test);
        assertEquals(5, payment.amount, 0);
        sign.findViewById(R.id.sign).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        click(sign, R.id.forward);
        assertEquals(ReceiptActivity.class.getName(), next(sign).getComponent().getClassName());
        assertNotNull(payment.signature);
    }

    @Test
    public void qrBillIsShownAndPaidByCard() throws Exception {
        // A bill is lines of "Key: value"; the comma in 250,75 is the decimal separator, and the
        // whole text is expected to become the payment description.
        String bill = "Name: Ivan\nTableNumber: 7\nCode: 1042\nAmount: 250,75\nPhone: 79161234567\nDESC: Dinner";
        Activity pay = scan(bill);
        Activity next = open(next(pay));
        assertEquals(PayQRNextActivity.class, next.getClass());
        // withText finds a view inside the header box that shows the given text, so both the
        // description and the code must be displayed.
        assertNotNull(withText(next.findViewById(R.id.headerBox), "Dinner"));
        assertNotNull(withText(next.findViewById(R.id.headerBox), "1042"));
        click(next, R.id.btnCard);
        authorize(readCard(next));
        assertEquals(250.75, last().amount, 0);
        assertEquals(bill, last().description);
    }

    @Test
    public void qrBillWithCrLfLinesAndAGroupedAmountIsPaidWithItsVat() throws Exception {
        new Settings(context).setUp(Settings.Key.OfdRegStatus, OFDStatus.REGISTERED.getValue());
        // CRLF line ends and a space inside "1 500,00" must still parse: it is shown as "1500,00"
        // and paid as 1500.
        Activity next = open(next(scan("Name: Ivan\r\nTableNumber: 7\r\nCode: 1042\r\nAmount: 1 500,00\r\nPhone: 79161234567\r\nVAT: 10\r\n")));
        assertNotNull(withText(next.findViewById(R.id.headerBox), "1500,00 " + context.getString(R.string.r)));
        // -1 as the default makes a missing vat extra fail the check.
        assertEquals(10, next.getIntent().getIntExtra("vat", -1));
        click(next, R.id.btnCard);
        authorize(readCard(next));
        assertEquals(1500, last().amount, 0);
    }

    @Test
    public void qrBillWhoseAmountIsNoNumberOpensTheReader() throws Exception {
        // With "-" as the amount there is no sum, so the card button is expected to start a reader
        // screen that still shows the description.
        Activity next = open(next(scan("Name: Ivan\nTableNumber: 7\nCode: 1042\nAmount: -\nPhone: 79161234567\nDESC: Dinner")));
        click(next, R.id.btnCard);
        Activity reader = open(next(next));
        assertNotNull(withText(reader.findViewById(R.id.headerBox), "Dinner"));
    }

    @Test
    public void textThatIsNoQrBillIsRefused() throws Exception {
        // Text without the bill's keys is refused with a toast, and nothing is started.
        Activity pay = scan("https://example.com/menu");
        assertEquals(context.getString(R.string.cannot_parse_qr_code), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(pay).getNextStartedActivity());
    }

    @Test
    public void aTrackWithAnAmpersandInItsNameReachesTheServerWhole() throws Exception {
        // Calls authorisation directly with a %B track whose name field contains "&"; the server
        // must still find service code 101 after it, so the track arrived in one piece.
        new BillService(context).auth(new Settings(context).getDeviceId(), UnsignedPaymentTest.hash(server),
                "%B4276550012345677^ROMASHKA & CO^25121010000000000000?", 12, "Tea", null, null, false, 1, null);
        assertEquals("101", last().card.serviceCode);
    }

    /** The payment screen with the given amount and description entered, moving on to the reader. */
    private Activity payScreen(String amount, String description) throws Exception {
        Activity pay = open(PayQRActivity.class, new Intent(context, PayQRActivity.class));
        type(pay, R.id.sumView, amount);
        type(pay, R.id.descView, description);
        ((EditText) pay.findViewById(R.id.descView)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        return pay;
    }

    /** Scans the code with the scanner stand-in from the payment screen and hands its answer back. */
    private Activity scan(String code) throws Exception {
        Activity pay = open(PayQRActivity.class, new Intent(context, PayQRActivity.class));
        click(pay, R.id.btnBarcode);
        Intent scanIntent = next(pay);
        CaptureActivity.code = code;
        CaptureActivity scanner = open(CaptureActivity.class, scanIntent);
        shadowOf(pay).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return pay;
    }

    /**
     * Opens the reader screen the given one started, with the reader service stand-in bound through
     * the screen's own bindService, plugs the reader in and swipes the card; returns the card check.
     */
    private Activity readCard(Activity from) throws Exception {
        Intent started = next(from);
        assertEquals(CardReaderActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<CardReaderActivity> controller = Robolectric.buildActivity(CardReaderActivity.class, started).create();
        Intent bind = new Intent(context, CardReaderService.class).putExtra("MESSENGER", new Messenger(controller.get().getHandler()));
        CardReaderService service = Robolectric.buildService(CardReaderService.class, bind).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(context, CardReaderService.class), service.onBind(bind));
        Activity reader = controller.start().postCreate(null).resume().postResume().visible().get();
        CardReaderService.track = TRACK;
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity confirm = open(next(reader));
        assertEquals(ConfirmCardActivity.class, confirm.getClass());
        return confirm;
    }

    /** Types the card's last digits and lets the authorisation run; returns the signature screen. */
    private Activity authorize(Activity confirm) throws Exception {
        // Must match the digits the reader reported from TRACK, or the confirm screen shows the
        // wrong-digits dialog instead.
        type(confirm, R.id.lastDigitsInput, "5677");
        Activity auth = open(next(confirm));
        assertEquals(AuthActivity.class, auth.getClass());
        Activity sign = open(next(auth));
        assertEquals(SignatureActivity.class, sign.getClass());
        return sign;
    }

    private Payments.Payment last() {
        // The newest payment on the server; with no payments, get(-1) throws
        // IndexOutOfBoundsException.
        return server.payments().get(server.payments().size() - 1);
    }
}
