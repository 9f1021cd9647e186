package ru.telvoro.mpos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Drives the real screens under Robolectric: opens them, types, clicks and waits for the app's
 * background tasks by idling the main looper.
 */
public final class Screens {

    /**
     * setup() creates, starts, resumes and shows the activity, so its views can be found and
     * clicked at once.
     */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the screen an intent started by the app names. */
    public static Activity open(Intent started) throws Exception {
        // An intent without a component throws NullPointerException; a class that is not there
        // throws ClassNotFoundException.
        return open(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
    }

    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling runs only what the click posted to the main thread; work on other threads needs
        // await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for up to 5 seconds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds with a 50 ms sleep give about 5 seconds. The condition is checked after each
        // idle, so a true result needs no sleep.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** The next screen the given one starts, waiting for it; null if none. */
    public static Intent next(Activity screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so each poll stores its result
        // rather than calling it twice.
        await(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The visible view showing exactly this text, or null. */
    public static View withText(View view, String text) {
        // Depth-first, and the first match wins. The text must match exactly, including case and
        // spaces.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
