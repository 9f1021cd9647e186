package ru.drarelor.merchant.view.components.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

/**
 * Message dialog with one button; the handler (if any) gets an empty message when it is pressed.
 */
public class Alert {

    public static Dialog show(String title, String text, String ok, Handler handler, Activity activity) {
        // Not critical: the button closes the dialog.
        return show(title, text, ok, handler, activity, false);
    }

    /// A critical alert stays open after the button is pressed, so the user cannot go on
    public static Dialog show(String title, String text, String ok, final Handler handler, Activity activity, boolean critical) {
        // Not cancelable, so back does not close it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(handler);
                    }
                }).create();
        dialog.show();
        // Replacing the button's listener after show() skips the automatic dismiss. getButton is
        // only set once the dialog is shown.
        if (critical) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send(handler);
                }
            });
        }
        return dialog;
    }

    static void send(Handler handler) {
        // A null handler means a press only closes the dialog.
        if (handler != null)
            handler.sendEmptyMessage(0);
    }
}
