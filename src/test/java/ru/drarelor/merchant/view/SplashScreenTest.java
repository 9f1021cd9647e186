package ru.drarelor.merchant.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.utils.updateapp.CheckUpdate;
import ru.drarelor.merchant.view.pages.secure.ActivationActivity;
import ru.drarelor.merchant.view.pages.secure.PinActivity;
import ru.telvoro.mpos.Merchant;
import ru.telvoro.mpos.StartApp;
import stubs.server.PaymentServer;

/** Job 1: from the launcher, the update check, then activation or PIN entry. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private static PaymentServer server;

    @BeforeClass
    public static void startServer() {
        // Started once for the class; each test sets the version it needs, because the server
        // keeps state between tests.
        server = Merchant.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void newerVersionOnTheServerIsOfferedBeforeActivation() throws Exception {
        // Nothing activates the device in this test, so the launch is expected to end on
        // ActivationActivity with the offer shown over it.
        server.setUpdateVersion("1.1", "Faster payments");
        Activity screen = StartApp.launch();
        assertEquals(ActivationActivity.class, screen.getClass());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("mPOS 1.1", shadowOf(offer).getTitle().toString());
        // The message must contain the version with a space on each side and the note after " - ".
        assertTrue(shadowOf(offer).getMessage().toString().contains(" 1.1 "));
        assertTrue(shadowOf(offer).getMessage().toString().contains(" - Faster payments"));
        // The positive button is expected to open the store page, which is checked through the
        // Intent's data string.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(screen).getNextStartedActivity();
        assertEquals("market://details?id=" + screen.getPackageName(), market.getDataString());
    }

    @Test
    public void updateOfferedByAScreenRestoredInANewProcessLeadsToTheStore() throws Exception {
        // Clearing the static CheckUpdate.appFix leaves the updateAvailable extra as the only sign
        // of an update, as after the process is recreated.
        CheckUpdate.appFix = null;
        Activity pin = Robolectric.buildActivity(PinActivity.class, new Intent().putExtra(Extras.updateAvailable, true)).setup().get();
        // No server version is set up here, so the dialog answered is the one PinActivity shows
        // from the extra alone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + pin.getPackageName(), shadowOf(pin).getNextStartedActivity().getDataString());
    }

    @Test
    public void sameVersionGoesOnToPinOnceActivated() throws Exception {
        server.setUpdateVersion("1.0");
        Context context = RuntimeEnvironment.getApplication();
        // Activation is what turns the launch toward PinActivity instead of ActivationActivity.
        Merchant.activate(context);
        Activity screen = StartApp.launch();
        assertEquals(PinActivity.class, screen.getClass());
        // The PIN screen is told to go home after entry, and no updateAvailable extra is passed
        // when the server version is not newer.
        assertTrue(screen.getIntent().getBooleanExtra(Extras.goHome, false));
        assertFalse(screen.getIntent().hasExtra(Extras.updateAvailable));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
