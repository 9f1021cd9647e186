/*
 * Shows a two-button choice dialog and returns it already displayed. Each button sends an empty
 * message to its own handler through Alert.send, which skips a null handler, so either handler may
 * be null.
 */
package ru.drarelor.merchant.view.components.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Choice between two options shown as two buttons; back closes it without a choice.
 */
public class CheckAlert {

    public static Dialog show(String title, String first, String second, final Handler firstHandler, final Handler secondHandler, Activity activity) {
        // The dialog is left cancelable, so the back key closes it without messaging either
        // handler.
        return new AlertDialog.Builder(activity).setTitle(title)
                .setPositiveButton(first, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Alert.send(firstHandler);
                    }
                })
                .setNegativeButton(second, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Alert.send(secondHandler);
                    }
                }).show();
    }
}
