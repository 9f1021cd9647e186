/*
 * Checks that putReceipt reports need_reactivation, not a stored receipt, when the server has
 * revoked this device's activation. The stub payment server is started once for the class and
 * stopped after its last test.
 */
package ru.drarelor.merchant.business.services;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.business.domain.FiscalizationType;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.pages.bill.UnsignedPaymentTest;
import ru.telvoro.mpos.Merchant;
import stubs.server.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class ReportServiceTest {
    private static PaymentServer server;

    @BeforeClass
    public static void startServer() {
        // One server serves every test in the class.
        server = Merchant.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aReceiptTheServerRefusesIsNotReportedAsStored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Merchant.activate(context);
        // The device id comes from the settings written by the activation above; the hash comes
        // from the shared test helper.
        String device = new Settings(context).getDeviceId(), hash = UnsignedPaymentTest.hash(server);
        // The activation is revoked after it has succeeded, so the request reaches the server with
        // a device it no longer accepts.
        server.revokeActivation(device);
        ResponseBase response = new ReportService(context).putReceipt("1", device, hash, "n/a", FiscalizationType.ATOL,
                "1", 10.0, "Tea", 10.0, "buyer@example.com");
        // Only the result code is compared.
        assertEquals(APIResult.need_reactivation.code, response.result.code);
    }
}
