/*
 * Launches the app the way a launcher does and reports the screen it lands on. launch() looks up
 * the package's launch activity, builds it, then alternates real sleeps with main-looper time
 * until that first screen starts another activity, and builds that one too; StartTest reuses it.
 * start() runs launch() against a PaymentServer on port 8089 holding account 1001 with code
 * 123456. It prints the landing class and its visible texts gathered by collect(), and draws the
 * window into a PNG. The server is stopped in finally, so the port is released even when launching
 * or drawing throws.
 */
package ru.telvoro.mpos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.PaymentServer;

/**
 * The start command (see README): launches the app from its launcher against the stand-in server,
 * lets the splash run out, prints the screen it lands on and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Starts the launcher activity and returns the screen it goes on to. */
    public static Activity launch() throws Exception {
        // The manifest's launcher entry decides the first activity; the package manager returns
        // null when none is declared.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume, so its start-up code has
        // run before polling begins.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        Intent next = null;
        // Up to 100 rounds: each sleeps 100 ms so background threads can post, then advances the
        // paused looper 500 ms so delayed callbacks fire, giving at most about 10 s of real time
        // and 50 s of looper time.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Taking the intent removes it from the shadow's queue of started activities.
            next = shadowOf(splash).getNextStartedActivity();
        }
        // If nothing was started after 100 rounds, next is still null here and this line throws a
        // NullPointerException.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
    }

    @Test
    public void start() throws Exception {
        PaymentServer server = PaymentServer.start(8089, "1001:123456");
        try {
            Activity screen = launch();
            StringBuilder texts = new StringBuilder();
            collect(screen.getWindow().getDecorView(), texts);
            System.out.println("Screen: " + screen.getClass().getName() + texts);
            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; NATIVE graphics mode on the class
            // makes draw() paint real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target folder must already
            // exist.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden view drops its whole subtree, and empty texts are skipped, so only text a user
        // could read is listed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
