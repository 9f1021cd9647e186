/*
 * Exercises API 1.0 through CALL_* action intents, reusing request, call, code, runChain, pay and
 * payByCard from ExternalQueryProviderTest. Its extras are named packageName and Pin, and a call
 * without Pin opens the PIN screen, which enterPin answers and feeds back before the flow goes on.
 * Tests read the Payment parcelled under Extras.payment or the result code, and compare it with
 * the last payment the class-wide server recorded.
 */
package ru.drarelor.merchant.view.pages.external_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drarelor.merchant.view.pages.external_api.ExternalQueryProviderTest.call;
import static ru.drarelor.merchant.view.pages.external_api.ExternalQueryProviderTest.code;
import static ru.drarelor.merchant.view.pages.external_api.ExternalQueryProviderTest.request;

import android.app.Activity;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import ru.drarelor.api.APIResult;
import android.widget.EditText;
import android.view.inputmethod.EditorInfo;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.business.domain_external.Payment;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.pages.bill.PayQRActivity;
import ru.drarelor.merchant.view.PaymentsMenuActivity;
import ru.drarelor.merchant.view.pages.secure.ActivationActivity;
import ru.drarelor.merchant.view.pages.secure.PinActivity;
import ru.telvoro.mpos.Merchant;
import ru.telvoro.mpos.Screens;
import stubs.server.PaymentServer;
import stubs.server.Payments;

/** API 1.0 as a calling app runs it: ru.drarelor.CALL_* intents for a result. */
@RunWith(RobolectricTestRunner.class)
public class ExternalQueryTest {
    private static PaymentServer server;

    @BeforeClass
    public static void startServer() {
        server = Merchant.startServer();
        System.setProperty("robolectric.bindRealServices", "true"); // the reader stand-in answers
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    /** The PIN screen the call opened, answered with the merchant's PIN and returned to the call. */
    static void enterPin(Activity eq) throws Exception {
        // Consumes the call's pending start-for-result and requires it to be the PIN screen; the
        // screen must report pin_verified before its result is passed back.
        IntentForResult asked = shadowOf(eq).getNextStartedActivityForResult();
        assertEquals(PinActivity.class.getName(), asked.intent.getComponent().getClassName());
        Activity pin = Screens.open(asked.intent);
        Screens.type(pin, R.id.editPin, Merchant.PIN);
        Screens.click(pin, R.id.btnOk);
        assertEquals(APIResult.pin_verified.code, shadowOf(pin).getResultCode());
        shadowOf(eq).receiveResult(asked.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
    }

    @Test
    public void historyAsksPinThenOpensPaymentsMenu() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        Activity eq = call(request("CALL_FOR_HISTORY", "packageName", "com.caller"));
        assertEquals(ExternalQuery.class, eq.getClass());
        enterPin(eq);
        // After the PIN the menu is started with a plain start, not for a result, and the call
        // finishes.
        assertEquals(PaymentsMenuActivity.class.getName(), shadowOf(eq).getNextStartedActivity().getComponent().getClassName());
        assertTrue(eq.isFinishing());
    }

    @Test
    public void paymentWithAndWithoutPinReturnsThePayment() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        new Settings(RuntimeEnvironment.getApplication()).setReaderType(ReaderType.symeVan.value());
        // One pass with the PIN passed as an extra and one with null, which request leaves out, so
        // the PIN screen has to be answered.
        for (String pin : new String[]{Merchant.PIN, null}) {
            ru.cardreader.lib.CardReaderService.track = "%B4111111111111111^IVANOV/IVAN^2912101000000000000000000?;4111111111111111=29121010000000000000?";
            // API 1.0 takes the amount as a decimal string, here 123.45, where API3 takes 12345
            // hundredths.
            Activity eq = call(request("CALL_FOR_PAYMENT", "packageName", "com.caller", "Pin", pin, "amount", "123.45", "desc", "Заказ 7"));
            if (pin == null) enterPin(eq);
            ExternalQueryProviderTest.runChain(eq, screen -> {
                // The description is submitted on the QR payment screen with the Done editor
                // action; the other screens are handled by payByCard.
                if (screen instanceof PayQRActivity)
                    ((EditText) screen.findViewById(R.id.descView)).onEditorAction(EditorInfo.IME_ACTION_DONE);
                ExternalQueryProviderTest.payByCard(screen);
            });
            assertEquals(APIResult.success.code, code(eq));
            Payment payment = ExternalQueryProviderTest.extras(eq).getParcelable(Extras.payment);
            Payments.Payment paid = server.payments().get(server.payments().size() - 1);
            assertEquals(paid.id, payment.id);
            assertEquals(123.45, paid.amount, 0.001);
            assertEquals("Заказ 7", paid.description);
        }
    }

    @Test
    public void receiptOfAPaymentIsReturned() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        // The id is passed as a string extra, so the paid int is converted first.
        String id = String.valueOf(ExternalQueryProviderTest.paid(ExternalQueryProviderTest.pay()));
        Activity eq = call(request("CALL_GET_RECEIPT", "packageName", "com.caller", "Pin", Merchant.PIN, Extras.paymentId, id, Extras.type, "card"));
        // The driver does nothing; runChain only hands finished screens' results back until the
        // call finishes.
        ExternalQueryProviderTest.runChain(eq, screen -> { });
        assertEquals(APIResult.success.code, code(eq));
        Payment payment = ExternalQueryProviderTest.extras(eq).getParcelable(Extras.payment);
        assertEquals(id, payment.id);
        assertEquals("Заказ 7", payment.receipt4Print.items.get(0).desc);
    }

    @Test
    public void requestErrorsGetTheirCodes() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        // Each call leaves out or breaks one extra: packageName, a wrong Pin, the amount, the
        // description.
        assertEquals(APIResult.enter_package_name.code, code(call(request("CALL_FOR_PAYMENT", "Pin", Merchant.PIN, "amount", "10.00", "desc", "d"))));
        assertEquals(APIResult.pin_wrong.code, code(call(request("CALL_FOR_PAYMENT", "packageName", "com.caller", "Pin", "9999", "amount", "10.00", "desc", "d"))));
        assertEquals(APIResult.enter_amount.code, code(call(request("CALL_FOR_PAYMENT", "packageName", "com.caller", "Pin", Merchant.PIN, "desc", "d"))));
        assertEquals(APIResult.enter_desc.code, code(call(request("CALL_FOR_PAYMENT", "packageName", "com.caller", "Pin", Merchant.PIN, "amount", "10.00"))));
    }

    @Test
    public void afterFiveWrongPinsInARowNoPassedPinIsCheckedUntilItIsTypedOnThePinScreen() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        Intent close = request("CLOSE", "PackageName", "com.caller", "SecureCode", Merchant.PIN);
        for (int i = 0; i < 4; i++)
            assertEquals(APIResult.pin_wrong.code, code(call(request("CALL_FOR_HISTORY", "packageName", "com.caller", "Pin", "9999"))));
        assertEquals(APIResult.success.code, code(call(close)));
        // Five wrong in a row: after them the right Pin is refused, and so is CLOSE with the right
        // SecureCode.
        for (int i = 0; i < 5; i++)
            assertEquals(APIResult.pin_wrong.code, code(call(request("CALL_FOR_HISTORY", "packageName", "com.caller", "Pin", "9999"))));
        assertEquals(APIResult.pin_wrong.code, code(call(request("CALL_FOR_HISTORY", "packageName", "com.caller", "Pin", Merchant.PIN))));
        assertEquals(APIResult.pin_wrong.code, code(call(close)));
        // Typing the PIN on the PIN screen lifts the lock, after which CLOSE succeeds again.
        enterPin(call(request("CALL_FOR_HISTORY", "packageName", "com.caller")));
        assertEquals(APIResult.success.code, code(call(close)));
    }

    @Test
    public void deviceNotActivatedOpensActivationAndCancelGivesCancelActivation() throws Exception {
        // Without Merchant.activate the call opens activation instead of checking the PIN.
        Activity eq = call(request("CALL_FOR_HISTORY", "packageName", "com.caller", "Pin", Merchant.PIN));
        IntentForResult asked = shadowOf(eq).getNextStartedActivityForResult();
        assertEquals(ActivationActivity.class.getName(), asked.intent.getComponent().getClassName());
        Activity activation = Screens.open(asked.intent);
        // Going back from activation yields a result that makes the call finish with
        // cancel_activation.
        activation.onBackPressed();
        shadowOf(eq).receiveResult(asked.intent, shadowOf(activation).getResultCode(), shadowOf(activation).getResultIntent());
        assertEquals(APIResult.cancel_activation.code, code(eq));
    }
}
