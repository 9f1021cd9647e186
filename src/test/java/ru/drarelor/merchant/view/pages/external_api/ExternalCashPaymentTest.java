/*
 * Sends the cash-recording action to the activity the manifest resolves and checks both the result
 * code handed back to the caller and the payment the server stored. The request, call and code
 * helpers come from ExternalQueryProviderTest, and the server is started once for the class.
 */
package ru.drarelor.merchant.view.pages.external_api;

import static org.junit.Assert.assertEquals;
import static ru.drarelor.merchant.view.pages.external_api.ExternalQueryProviderTest.call;
import static ru.drarelor.merchant.view.pages.external_api.ExternalQueryProviderTest.code;
import static ru.drarelor.merchant.view.pages.external_api.ExternalQueryProviderTest.request;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.drarelor.api.APIResult;
import ru.telvoro.mpos.Merchant;
import stubs.server.PaymentServer;
import stubs.server.Payments;

/** The silent cash call as a calling app runs it: ru.drarelor.RECORD_CASH_PAYMENT for a result. */
@RunWith(RobolectricTestRunner.class)
public class ExternalCashPaymentTest {
    private static PaymentServer server;

    @BeforeClass
    public static void startServer() {
        server = Merchant.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void cashPaymentIsRecordedOnTheServer() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        // Amount is in hundredths: 12345 is stored on the server as 123.45, flagged as cash, with
        // the description unchanged.
        Activity cash = call(request("RECORD_CASH_PAYMENT", "Amount", 12345, "Description", "Чай", "ValueAddedTaxRate", 18));
        assertEquals(ExternalCashPaymentActvitiy.class, cash.getClass());
        assertEquals(APIResult.success.code, code(cash));
        Payments.Payment p = server.payments().get(server.payments().size() - 1);
        assertEquals(123.45, p.amount, 0.001);
        assertEquals("Чай", p.description);
        assertEquals(true, p.cash);
    }

    @Test
    public void serverRefusalGivesTheServersCode() throws Exception {
        Merchant.activate(RuntimeEnvironment.getApplication());
        int before = server.payments().size();
        // An amount of 0 is answered with server_error, and the payment count taken before the
        // call is unchanged, so nothing was stored.
        assertEquals(APIResult.server_error.code, code(call(request("RECORD_CASH_PAYMENT", "Amount", 0, "Description", "Чай"))));
        assertEquals(before, server.payments().size());
    }
}
