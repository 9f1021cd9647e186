/*
 * Checks start-up behaviour: launching a fresh install through StartApp.launch, the app's crash
 * handler passing exceptions on, and the tracking preference reaching the analytics opt-out.
 */
package ru.telvoro.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.utils.ga.Analytics;
import ru.drarelor.merchant.view.pages.secure.ActivationActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallFromLauncherLandsOnActivation() throws Exception {
        // No server is started and nothing is activated here, so the landing screen is chosen from
        // local state alone.
        assertEquals(ActivationActivity.class, StartApp.launch().getClass());
    }

    @Test
    public void anUncaughtExceptionGoesOnToTheHandlerSetBeforeTheApp() {
        // The default handler is JVM-wide, so it is saved here and restored in finally for the
        // tests that follow.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passed = {null};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
        try {
            // Running onCreate again installs the app's handler on top of the recording one just
            // set.
            RuntimeEnvironment.getApplication().onCreate();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // assertSame checks identity, so the handler must pass on the very exception object.
            assertSame(crash, passed[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void trackingTurnedOffAfterAGarbageCollectionIsApplied() {
        Context context = RuntimeEnvironment.getApplication();
        // The analytics instance is a process-wide singleton, so the flag is cleared first;
        // otherwise a value left by another test could satisfy the assertion.
        GoogleAnalytics.getInstance(context).setAppOptOut(false);
        new Analytics(context);
        // The Analytics object is kept in no variable, so the collection may reclaim it before the
        // preference changes.
        System.gc();
        // commit() writes synchronously, so the change has been made before the check.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.tracking_pref_key), true).commit();
        assertTrue(GoogleAnalytics.getInstance(context).getAppOptOut());
    }
}
