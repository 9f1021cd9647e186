package ru.drarelor.merchant.view.components.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The one "please wait" progress dialog of the app, shown and hidden from anywhere.
 */
public class WaitAlert {

    private static ProgressDialog dialog;

    public static void show(String title, String text, Activity activity) {
        // Hiding first keeps a single dialog; a second show replaces the first.
        hide();
        // Indeterminate and not cancelable, so only hide() closes it.
        dialog = ProgressDialog.show(activity, title, text, true, false);
    }

    public static void hide() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }
}
