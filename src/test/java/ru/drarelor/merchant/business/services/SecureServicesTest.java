/*
 * Runs SecureServices.activate against a stub server on port 8089, which is started with the pair
 * 1001:123456. The matching account and code must succeed and store a device id and encrypt hash
 * in Settings. A wrong code must give server_error with the server's text and leave both values
 * unset.
 */
package ru.drarelor.merchant.business.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.utils.Settings;
import stubs.server.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class SecureServicesTest {
    private static PaymentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The same pair is used by the first test, so that activation is accepted.
        server = PaymentServer.start(8089, "1001:123456");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void activationStoresIdAndHash() {
        Context context = RuntimeEnvironment.getApplication();
        // The account and code match the server's pair, so the call succeeds.
        ResponseBase response = new SecureServices(context).activate(1001, 123456, "imei", "model", "15", "device-1");
        assertEquals(APIResult.success, response.result);
        Settings settings = new Settings(context);
        assertNotNull(settings.getDeviceId());
        // Both values are read back through a new Settings, which shows the activation stored
        // them.
        assertNotNull(settings.getEncryptHash());
    }

    @Test
    public void refusedCodeLeavesSettingsUnsetAndGivesServerError() {
        Context context = RuntimeEnvironment.getApplication();
        // Code 999 does not match, so the server refuses the activation.
        ResponseBase response = new SecureServices(context).activate(1001, 999, "imei", "model", "15", "device-2");
        assertEquals(APIResult.server_error.code, response.result.code);
        // The server's refusal text is passed through unchanged in the result.
        assertEquals("Wrong account or activation code", response.result.text);
        Settings settings = new Settings(context);
        assertNull(settings.getDeviceId());
        // After a refusal, neither value is stored.
        assertNull(settings.getEncryptHash());
    }
}
