/*
 * Keeps a single progress dialog and, for a positive seconds value, a pending main-looper task
 * that hides it and sends message 0 to the caller's handler.
 */
package ru.drarelor.merchant.view.components.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * Progress dialog that closes itself and signals the timeout handler when it is still shown after
 * the given number of seconds (0 = no timeout).
 */
public class WaitTimeoutAlert {

    private static ProgressDialog dialog;
    private static final Handler timer = new Handler(Looper.getMainLooper());
    private static Runnable timeout;

    public static void show(String title, String text, int seconds, final Handler timeoutHandler, Activity activity) {
        hide();
        dialog = ProgressDialog.show(activity, title, text, true, false);
        if (seconds > 0) {
            timeout = new Runnable() {
                @Override
                public void run() {
                    hide();
                    timeoutHandler.sendEmptyMessage(0);
                }
            };
            // With seconds 5 the task runs after 5000 ms; zero or less posts nothing, so only hide
            // closes the dialog.
            timer.postDelayed(timeout, seconds * 1000L);
        }
    }

    public static void hide() {
        // Cancelling the pending task here stops an earlier timeout from firing after its dialog
        // was closed or replaced.
        if (timeout != null)
            timer.removeCallbacks(timeout);
        timeout = null;
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }
}
