/*
 * Exercises the app's API3 entry point as another app would: each test builds an implicit action
 * intent with request, resolves and runs it with call, then checks the result code and the result
 * object unparcelled from the result intent. Flows that open further screens for results are
 * driven by runStarted or runChain, with payByCard answering each card-payment screen. pay makes a
 * full card payment that the view, cancel, return and settlement tests, and ExternalQueryTest,
 * build on. Most tests activate the device first; the class-wide server records payments and
 * refunds that tests read back by taking the last entry.
 */
package ru.drarelor.merchant.view.pages.external_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.drarelor.api.APIErrorResult;
import ru.drarelor.api.APIGetParametersResult;
import ru.drarelor.api.APICancelPaymentResult;
import ru.drarelor.api.APIPaymentResult;
import ru.drarelor.api.APIReturnPaymentResult;
import ru.drarelor.api.APISettlementResult;
import ru.drarelor.api.APIViewPaymentResult;
import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.view.pages.secure.PinActivity;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.view.pages.reader.CardReaderTestActivity;
import ru.telvoro.mpos.Merchant;
import ru.telvoro.mpos.Screens;
import stubs.server.PaymentServer;
import stubs.server.Payments;

/** API3 as a calling app runs it: an implicit ru.drarelor.* intent for a result. */
@RunWith(RobolectricTestRunner.class)
public class ExternalQueryProviderTest {
    private static PaymentServer server;

    @BeforeClass
    public static void startServer() {
        server = Merchant.startServer();
        System.setProperty("robolectric.bindRealServices", "true"); // the reader stand-in answers
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so the JVM-wide property doesn't carry over to later test classes run in the
        // same JVM.
        System.clearProperty("robolectric.bindRealServices");
    }

    /** The screen the call opened for a result, run until it finishes, and its result given back to the call. */
    static Activity runStarted(Activity caller, java.util.function.Consumer<Activity> drive) throws Exception {
        // Takes the caller's pending start-for-result, consuming that entry; if none is pending,
        // reading its intent throws.
        IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        Activity screen = Screens.open(started.intent);
        drive.accept(screen);
        // The screen must finish within Screens.await; only then are its result code and intent
        // handed back through receiveResult, as the framework would on return.
        assertTrue(Screens.await(screen::isFinishing));
        shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The caller's finishing is waited for but not asserted; tests check the caller's code
        // themselves.
        Screens.await(caller::isFinishing);
        return screen;
    }

    /** The audio-jack reader chosen when the screen asks for a reader type, and plugged in; the screen starts it 2 s later. */
    static void plugReader(Activity screen) {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser is clicked only if one is showing, at the enum ordinal of the audio-jack
        // type, which relies on the dialog listing reader types in enum order.
        if (chooser != null && chooser.isShowing()) shadowOf(chooser).clickOnItem(ReaderType.symeVan.ordinal());
        // A headset-plug broadcast with state 1 reports the jack as plugged in.
        screen.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Three seconds of looper time covers the two-second delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    }

    /** The caller's intent: ru.drarelor.<action> and its extras as name, value pairs (null values left out). */
    static Intent request(String action, Object... extras) {
        Intent intent = new Intent("ru.drarelor." + action);
        // Arguments are read as name, value pairs, so an odd count reads past the end and throws;
        // for example request("PAYMENT", "Amount", 100, "Pin", null) gives the PAYMENT action with
        // one int extra, Amount=100.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] == null) continue;
            // Integer values become int extras; any other non-null value is cast to String.
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        return intent;
    }

    /** Resolves the intent through the manifest, starts the resolved screen and waits until it finishes. */
    static Activity call(Intent intent) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolution uses the manifest's intent filters; if nothing matches, info is null and the
        // next statement throws.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        // setup runs the resolved activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        // Polls up to 100 times with 50 ms sleeps, about five seconds, letting background work
        // post back to the main looper; the activity is returned finished or not, so callers check
        // isFinishing where it matters.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    static int code(Activity activity) {
        // The code the activity last passed to setResult.
        return shadowOf(activity).getResultCode();
    }

    /** The caller's copy of the result intent's extras: parcelled as across processes. */
    static Bundle extras(Activity activity) {
        // Writes the result intent into a parcel and reads a new Intent back, so a result type
        // whose parcel writing and reading don't match fails here as it would across processes.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(shadowOf(activity).getResultIntent(), 0);
        // Rewinds so reading starts where writing began.
        parcel.setDataPosition(0);
        Intent copy = parcel.readParcelable(Intent.class.getClassLoader());
        parcel.recycle();
        // The extras' class loader is set before they are read so the API result Parcelables can
        // be created from the copy.
        copy.setExtrasClassLoader(ExternalQueryProviderTest.class.getClassLoader());
        return copy.getExtras();
    }

    /**
     * Unchecked: T is whatever the caller assigns to, so a wrong type fails with
     * ClassCastException at that assignment, not here.
     */
    static <T> T result(Activity activity) {
        return (T) extras(activity).getParcelable("result");
    }

    @Test
    public void getParametersReturnsTheTableWithoutPin() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        // No SecureCode is passed: the parameter table is returned without a PIN.
        Activity eqp = call(request("GET_PARAMETERS", "PackageName", "com.caller"));
        assertEquals(ExternalQueryProvider.class, eqp.getClass());
        assertEquals(APIResult.success.code, code(eqp));
        APIGetParametersResult result = result(eqp);
        assertTrue(result.TableParameters.contains("<action name=\"ru.drarelor.PAYMENT\">"));
    }

    @Test
    public void requestErrorsGetTheirCodes() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        // Each call breaks one field of an otherwise valid payment: no package name, no PIN, a
        // wrong PIN, amount 0, a whitespace-only description, which counts as empty, and a cash
        // payment, which gets cash_payment_not_available.
        assertError(APIResult.enter_package_name, call(request("PAYMENT", "SecureCode", Merchant.PIN, "Amount", 100, "Description", "d")));
        assertError(APIResult.pin_wrong, call(request("PAYMENT", "PackageName", "com.caller", "Amount", 100, "Description", "d")));
        assertError(APIResult.pin_wrong, call(request("PAYMENT", "PackageName", "com.caller", "SecureCode", "9999", "Amount", 100, "Description", "d")));
        assertError(APIResult.enter_amount, call(request("PAYMENT", "PackageName", "com.caller", "SecureCode", Merchant.PIN, "Amount", 0, "Description", "d")));
        assertError(APIResult.enter_desc, call(request("PAYMENT", "PackageName", "com.caller", "SecureCode", Merchant.PIN, "Amount", 100, "Description", " ")));
        assertError(APIResult.cash_payment_not_available, call(request("CASH_PAYMENT", "PackageName", "com.caller", "SecureCode", Merchant.PIN, "Amount", 100, "Description", "d")));
    }

    @Test
    public void deviceNotActivatedGetsNeedActivation() throws Exception {
        // Merchant.activate is not called here, so the device starts unactivated and even a valid
        // request gets need_activation.
        assertError(APIResult.need_activation, call(request("VIEW_PAYMENT", "PackageName", "com.caller", "SecureCode", Merchant.PIN, "Payment", 1)));
    }

    @Test
    public void closeFinishesTheAppsScreens() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        // A screen of the app is opened first so CLOSE has something to finish.
        Activity pin = Robolectric.buildActivity(PinActivity.class).setup().get();
        Activity eqp = call(request("CLOSE", "PackageName", "com.caller", "SecureCode", Merchant.PIN));
        assertEquals(APIResult.success.code, code(eqp));
        assertTrue(pin.isFinishing());
    }

    @Test
    public void openTestsTheReader() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        Activity eqp = call(request("OPEN", "PackageName", "com.caller", "SecureCode", Merchant.PIN));
        // OPEN starts the reader test screen for a result; once the reader is plugged and the
        // screen finishes, its result is passed back and the call succeeds.
        Activity test = runStarted(eqp, ExternalQueryProviderTest::plugReader);
        assertEquals(CardReaderTestActivity.class, test.getClass());
        assertEquals(APIResult.success.code, code(eqp));
    }

    @Test
    public void openRecreatedWhileTheReaderTestIsShownWaitsForIt() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        org.robolectric.android.controller.ActivityController<ExternalQueryProvider> eqp = Robolectric.buildActivity(
                ExternalQueryProvider.class, request("OPEN", "PackageName", "com.caller", "SecureCode", Merchant.PIN)).setup();
        // The reader test started by the first instance is kept so its result can be sent to the
        // recreated one.
        IntentForResult test = shadowOf(eqp.get()).getNextStartedActivityForResult();
        eqp.recreate();
        // After recreation the activity must not start a second reader test; it keeps waiting for
        // the first.
        assertEquals(null, shadowOf(eqp.get()).getNextStartedActivityForResult());
        // Delivering the first test's success result to the new instance is enough for it to
        // report success.
        shadowOf(eqp.get()).receiveResult(test.intent, APIResult.success.code, new Intent());
        assertEquals(APIResult.success.code, code(eqp.get()));
    }

    @Test
    public void paymentThroughReaderAndSignature() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        Activity eqp = pay();
        assertEquals(APIResult.success.code, code(eqp));
        APIPaymentResult result = result(eqp);
        Payments.Payment paid = server.payments().get(server.payments().size() - 1);
        // Server ids are strings while the API result holds an int, so the id is compared via
        // String.valueOf.
        assertEquals(paid.id, String.valueOf(result.Payment));
        assertEquals(paid.authCode, result.AuthorizationCode);
        // The signature drawn in sign reaches the server with the payment.
        assertTrue(paid.signature != null);
        assertTrue(result.PaymentInfo.Slip, result.PaymentInfo.Slip.contains("Cумма: 123,45\nКомиссия: 3,39"));
    }

    /**
     * A card payment of 123,45 as a caller asks it, through the reader chooser, the reader, the last
     * digits, the signature and the receipt screen; fiscalization is asked, and this build prints nothing.
     */
    static Activity pay() throws Exception {
        // The reader's static track field is set before the call so the card data is in place when
        // the reader starts.
        ru.cardreader.lib.CardReaderService.track = "%B4111111111111111^IVANOV/IVAN^2912101000000000000000000?;4111111111111111=29121010000000000000?";
        // Amount 12345 is in hundredths, shown as 123,45 on the slip.
        Activity eqp = call(request("PAYMENT", "PackageName", "com.caller", "SecureCode", Merchant.PIN, "Amount", 12345, "Description", "Заказ 7"));
        runChain(eqp, ExternalQueryProviderTest::payByCard);
        return eqp;
    }

    /** What the user does on each card payment screen. */
    static void payByCard(Activity screen) {
        // Each screen is matched by type and given one action; a screen not listed is left to
        // finish by itself while runChain waits.
        if (screen instanceof ru.drarelor.merchant.view.pages.reader.CardReaderActivity) plugReader(screen);
        // The typed digits match the last four of the masked number 411111******1111 that the
        // other tests assert for this card.
        if (screen instanceof ru.telvoro.mpos.view.pages.reader.ConfirmCardActivity) Screens.type(screen, ru.drarelor.merchant.R.id.lastDigitsInput, "1111");
        if (screen instanceof ru.drarelor.merchant.view.pages.bill.SignatureActivity) sign(screen);
        if (screen instanceof ru.drarelor.merchant.view.pages.bill.ReceiptActivity) Screens.click(screen, ru.drarelor.merchant.R.id.button2);
    }

    static int paid(Activity eqp) {
        // Reads the payment id from an APIPaymentResult; any other result type fails the cast.
        return ((APIPaymentResult) result(eqp)).Payment;
    }

    @Test
    public void viewPaymentReturnsItsDetail() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        // A fresh card payment supplies the id to look up.
        int id = paid(pay());
        Activity eqp = call(request("VIEW_PAYMENT", "PackageName", "com.caller", "SecureCode", Merchant.PIN, "Payment", id));
        assertEquals(APIResult.success.code, code(eqp));
        APIViewPaymentResult result = result(eqp);
        assertEquals(id, result.Payment.intValue());
        // The amount comes back in hundredths, the same 12345 that was paid.
        assertEquals(12345, result.PaymentInfo.Amount.intValue());
        assertEquals("411111******1111", result.PaymentInfo.CardNumber);
        // Without a Payment id the request is short a parameter; an id the server doesn't know
        // gives server_error, of which only the code is checked.
        assertError(APIResult.error_not_enough_parameters, call(request("VIEW_PAYMENT", "PackageName", "com.caller", "SecureCode", Merchant.PIN)));
        assertEquals(APIResult.server_error.code, code(call(request("VIEW_PAYMENT", "PackageName", "com.caller", "SecureCode", Merchant.PIN, "Payment", 999999))));
    }

    @Test
    public void cancelPaymentByRrnVoidsItAndReturnsItsSlip() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        pay();
        // The payment is named by the RRN the server recorded for the last payment, not by its id.
        Activity eqp = call(request("CANCEL_PAYMENT", "PackageName", "com.caller", "SecureCode", Merchant.PIN, "RRNCode", server.payments().get(server.payments().size() - 1).rrn));
        // Cancelling runs through the card screens again, driven the same way as the payment.
        runChain(eqp, ExternalQueryProviderTest::payByCard);
        assertEquals(APIResult.success.code, code(eqp));
        APICancelPaymentResult result = result(eqp);
        assertEquals("411111******1111", result.CardNumber);
        assertTrue(result.Slip, result.Slip.contains("Назначение: Заказ 7"));
        // The server's last payment, the one just paid, is now marked voided.
        assertEquals(Payments.VOIDED, server.payments().get(server.payments().size() - 1).status);
        assertError(APIResult.error_not_enough_parameters, call(request("CANCEL_PAYMENT", "PackageName", "com.caller", "SecureCode", Merchant.PIN)));
    }

    @Test
    public void returnPaymentRefundsPartOfIt() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        int id = paid(pay());
        // 5000 of the 12345 paid is refunded, which the receipt shows as 50,00.
        Activity eqp = call(request("RETURN_PAYMENT", "PackageName", "com.caller", "SecureCode", Merchant.PIN, "Payment", id,
                "Amount", 5000, "Reason", "Брак"));
        StringBuilder shown = new StringBuilder();
        runChain(eqp, screen -> {
            // The receipt text is read before payByCard clicks the receipt's button, while the
            // screen still shows it.
            if (screen instanceof ru.drarelor.merchant.view.pages.bill.ReceiptActivity)
                shown.append(((android.widget.TextView) screen.findViewById(ru.drarelor.merchant.R.id.TextView01)).getText());
            payByCard(screen);
        });
        assertTrue(shown.toString(), shown.toString().startsWith("Refund of 50,00 р."));
        assertEquals(APIResult.success.code, code(eqp));
        APIReturnPaymentResult result = result(eqp);
        assertEquals(id, result.PaymentInfo.PaymentId.intValue());
        assertEquals(5000, result.PaymentInfo.Amount.intValue());
        assertEquals("Брак", result.PaymentInfo.RefundReason);
        assertTrue(result.PaymentInfo.Slip, result.PaymentInfo.Slip.contains("Назначение: Заказ 7"));
        // The server records the refund as 50.0, the 5000 hundredths sent.
        assertEquals(50.0, server.refunds().get(server.refunds().size() - 1).amount, 0.001);
        // A second refund names the payment by RRN and asks for fiscalization; it finishes without
        // driving screens, and its result still carries the original payment id.
        eqp = call(request("RETURN_PAYMENT", "PackageName", "com.caller", "SecureCode", Merchant.PIN,
                "RRNCode", server.payments().get(server.payments().size() - 1).rrn, "Amount", 1000, "Reason", "Брак", "FiscalizationFlag", 1));
        assertEquals(APIResult.success.code, code(eqp));
        assertEquals(id, ((APIReturnPaymentResult) result(eqp)).PaymentInfo.PaymentId.intValue());
        // A missing Reason gives enter_desc; missing both Payment and RRNCode gives
        // error_not_enough_parameters.
        assertError(APIResult.enter_desc, call(request("RETURN_PAYMENT", "PackageName", "com.caller", "SecureCode", Merchant.PIN, "Payment", id, "Amount", 5000)));
        assertError(APIResult.error_not_enough_parameters, call(request("RETURN_PAYMENT", "PackageName", "com.caller", "SecureCode", Merchant.PIN, "Reason", "Брак")));
    }

    @Test
    public void settlementSlipListsThePeriodsPayments() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        pay();
        // Times are sent in GMT in this pattern, with date and time joined with no separator.
        java.text.SimpleDateFormat gmt = new java.text.SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
        gmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        long now = System.currentTimeMillis();
        // A window from an hour before to an hour after now contains the payment just made.
        Activity eqp = call(request("SETTLEMENT", "PackageName", "com.caller", "SecureCode", Merchant.PIN,
                "DateTimeFrom", gmt.format(new java.util.Date(now - 3600_000)), "DateTimeTill", gmt.format(new java.util.Date(now + 3600_000))));
        assertEquals(APIResult.success.code, code(eqp));
        String slip = ((APISettlementResult) result(eqp)).Slip;
        assertTrue(slip, slip.startsWith("Тип операции: оплата картой\n"));
        assertTrue(slip, slip.contains(" Документ: Заказ 7, Cумма: 123,45\n411111******1111\n"));
        // The slip has a card-payment section with the payment and its 123,45 total, followed by a
        // card-refund section totalling 0,00.
        assertTrue(slip, slip.contains("Итого: 123,45\n\nТип операции: возврат картой\nИтого: 0,00"));
        // DateTimeTill is left out, so the period is incomplete.
        assertError(APIResult.error_not_enough_parameters, call(request("SETTLEMENT", "PackageName", "com.caller", "SecureCode", Merchant.PIN, "DateTimeFrom", "2020-01-01")));
    }

    /** A stroke on the signature pad, then forward. */
    static void sign(Activity screen) {
        android.view.View pad = screen.findViewById(ru.drarelor.merchant.R.id.sign);
        // Down, move and up events 10 ms apart draw one stroke across the pad before the forward
        // button is pressed.
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 90, 30, 0));
        Screens.click(screen, ru.drarelor.merchant.R.id.forward);
    }

    /** Runs the screens the call starts for results: each is opened and driven; a finished one's result goes back to its starter. */
    static void runChain(Activity root, java.util.function.Consumer<Activity> drive) throws Exception {
        // Parallel stacks: screens holds the root and each opened screen with the newest on top,
        // and codes holds the request code each non-root screen was started with, so popping both
        // together pairs a finished screen with the code its starter used.
        java.util.ArrayDeque<Activity> screens = new java.util.ArrayDeque<>();
        java.util.ArrayDeque<Integer> codes = new java.util.ArrayDeque<>();
        screens.push(root);
        // Stops when the root finishes or after 400 rounds; each idle round sleeps 50 ms and
        // advances the looper 500 ms, so 400 rounds cover about 200 s of looper time.
        for (int i = 0; i < 400 && !root.isFinishing(); i++) {
            Activity top = screens.peek();
            // Reading the next started intent consumes it, so each started screen is opened and
            // driven once.
            IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                Activity screen = Screens.open(next.intent);
                screens.push(screen);
                codes.push(next.requestCode);
                drive.accept(screen);
            } else if (top.isFinishing()) {
                screens.pop();
                // by its request code: the app passes one reused intent down the chain
                shadowOf(screens.peek()).callOnActivityResult(codes.pop(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            } else {
                // Nothing to open and nothing finished: real time passes for background work, then
                // the looper is advanced.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            }
        }
    }

    static void assertError(APIResult expected, Activity eqp) {
        // An error must also finish the activity, and the parcelled result must carry the error
        // text paired with that code.
        assertTrue(eqp.isFinishing());
        assertEquals(expected.code, code(eqp));
        APIErrorResult error = result(eqp);
        assertEquals(expected.text, error.ErrorText);
    }
}
