/*
 * Drives the PIN screens under Robolectric against a stub payment server that is started once for
 * the class and stopped after it. Each test first puts the app into an activated state. It then
 * types into the screens' fields and taps OK through the shared Screens helpers. The outcome is
 * read from the latest toast, the next started activity, the activity result or the stored PIN
 * hash. Setup requires four digits and a matching repeat before it stores a hash and goes to the
 * menu, the start-up PIN screen either stays or moves on, and the change screen checks the old PIN
 * first.
 */
package ru.drarelor.merchant.view.pages.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvoro.mpos.Screens.click;
import static ru.telvoro.mpos.Screens.next;
import static ru.telvoro.mpos.Screens.open;
import static ru.telvoro.mpos.Screens.type;

import android.content.Context;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.services.SecureServices;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.MenuActivity;
import ru.telvoro.mpos.Merchant;
import stubs.server.PaymentServer;

/** Job 3: the PIN set after activation, asked at start, changed from the settings. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
    private static PaymentServer server;

    @BeforeClass
    public static void startServer() {
        // Started once before any test runs; every test in the class shares this one instance.
        server = Merchant.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Robolectric's application context, used both to build intents and to read the expected
     * strings, so assertions compare against the same resources the screens use.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fills the PIN and its repeat and presses OK on the setup screen; taking the two values
     * separately lets a test provoke the mismatch case.
     */
    private static void enter(SetupPinActivity screen, String pin, String pin2) {
        type(screen, R.id.editPin, pin);
        type(screen, R.id.editPin2, pin2);
        click(screen, R.id.btnOk);
    }

    @Test
    public void setUpAfterActivationThenAskedAtStart() throws Exception {
        // Activation goes through the service call itself with Merchant's account and code,
        // leaving the PIN to be chosen on the setup screen that follows.
        new SecureServices(context).activate(Merchant.ACCOUNT, Merchant.CODE, "imei", "model", "15", "device");
        SetupPinActivity setup = open(SetupPinActivity.class, new Intent(context, SetupPinActivity.class));
        // The repeat matches here, so the refusal can only come from the letter among the four
        // characters.
        enter(setup, "12a4", "12a4");
        assertEquals(context.getString(R.string.pin_must_be_4_digits), ShadowToast.getTextOfLatestToast());
        // Both values are four digits, but the repeat differs in its last digit, so only the
        // mismatch check can fire; neither refusal starts a screen.
        enter(setup, "1234", "1235");
        assertEquals(context.getString(R.string.pins_do_not_match), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(setup).getNextStartedActivity());
        // A valid matching pair moves on to the menu and stores a hash that HashStore.check
        // accepts for this PIN, together with the flag that setup is done.
        enter(setup, "1234", "1234");
        assertEquals(MenuActivity.class.getName(), next(setup).getComponent().getClassName());
        Settings settings = new Settings(context);
        assertTrue(HashStore.check("1234", settings.getEncryptHash()));
        assertTrue(settings.isSetupPin());

        // With goHome set, the PIN screen is the start-up gate, and the right PIN leads on to the
        // menu.
        PinActivity pin = open(PinActivity.class, new Intent(context, PinActivity.class).putExtra(Extras.goHome, true));
        type(pin, R.id.editPin, "4321");
        click(pin, R.id.btnOk);
        // A wrong PIN leaves the same screen open and starts nothing, so the next attempt is typed
        // into that instance.
        assertEquals(context.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isFinishing());
        assertNull(shadowOf(pin).getNextStartedActivity());
        type(pin, R.id.editPin, "1234");
        click(pin, R.id.btnOk);
        assertEquals(MenuActivity.class.getName(), next(pin).getComponent().getClassName());
    }

    @Test
    public void apiCallerGetsPinVerified() throws Exception {
        Merchant.activate(context);
        // A packageName extra makes the PIN screen answer a caller: after the right PIN it sets
        // the pin_verified result code and returns the typed PIN under the Pin key.
        PinActivity pin = open(PinActivity.class, new Intent(context, PinActivity.class).putExtra("packageName", "com.caller"));
        type(pin, R.id.editPin, Merchant.PIN);
        click(pin, R.id.btnOk);
        assertEquals(APIResult.pin_verified.code, shadowOf(pin).getResultCode());
        assertEquals(Merchant.PIN, shadowOf(pin).getResultIntent().getStringExtra("Pin"));
    }

    @Test
    public void changedFromSettingsAfterTheOldOneIsChecked() throws Exception {
        Merchant.activate(context);
        ChangePinActivity change = open(ChangePinActivity.class, new Intent(context, ChangePinActivity.class));
        // The new PIN and its repeat agree, so the wrong-PIN toast can only come from the old PIN
        // being checked.
        type(change, R.id.editOldPin, "9999");
        type(change, R.id.editPin, "5678");
        type(change, R.id.editPin2, "5678");
        click(change, R.id.btnOk);
        assertEquals(context.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
        // Now the old PIN is right and only the repeat differs, which isolates the mismatch check.
        type(change, R.id.editOldPin, Merchant.PIN);
        type(change, R.id.editPin2, "5679");
        click(change, R.id.btnOk);
        assertEquals(context.getString(R.string.pins_do_not_match), ShadowToast.getTextOfLatestToast());
        type(change, R.id.editPin2, "5678");
        click(change, R.id.btnOk);
        // Success shows a toast, closes the screen and replaces the stored hash: the new PIN
        // checks against it and the former one no longer does.
        assertEquals(context.getString(R.string.pin_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());
        String stored = new Settings(context).getEncryptHash();
        assertTrue(HashStore.check("5678", stored));
        assertFalse(HashStore.check(Merchant.PIN, stored));
    }
}
