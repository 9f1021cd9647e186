/*
 * Shows a yes/no dialog and returns it already displayed. Each button sends an empty message to
 * its own handler through Alert.send, which ignores a null handler, so a caller that only cares
 * about confirming can pass null for cancel.
 */
package ru.drarelor.merchant.view.components.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Question dialog with a confirm and a cancel button, each signalling its own handler.
 */
public class ConfirmAlert {

    public static Dialog show(String title, String text, String ok, String cancel, final Handler okHandler, final Handler cancelHandler, Activity activity) {
        // Not cancelable: back is ignored, so one of the two buttons must be pressed.
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Alert.send(okHandler);
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Alert.send(cancelHandler);
                    }
                }).show();
    }
}
