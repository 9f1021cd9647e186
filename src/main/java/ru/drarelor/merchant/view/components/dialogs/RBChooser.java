/*
 * Shows a radio-button dialog built from IItem texts and returns it already displayed, with the
 * first row marked. Confirm sends the marked item's getId(), not its row, under "index" via
 * Chooser.sendIndex. Cancel and back both reach the cancel handler through Alert.send, so callers
 * see one outcome for either.
 */
package ru.drarelor.merchant.view.components.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.List;

/**
 * Radio-button list dialog with confirm and cancel buttons. On confirm the id of the marked item
 * goes to the select handler as "index"; cancel (or back, when allowed) signals the cancel handler.
 */
public class RBChooser {

    public static Dialog show(Activity activity, final List<? extends IItem> items, String title, final Handler selectHandler,
                              final Handler cancelHandler, String ok, String cancel, boolean required) {
        // Texts keep list order, so row i is items.get(i); confirm relies on this to map the
        // checked row back to its item.
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = items.get(i).getText();
        return new AlertDialog.Builder(activity).setTitle(title).setCancelable(!required)
                .setSingleChoiceItems(texts, 0, null)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // Example: ids 7, 3, 9 with the second row checked sends index 3.
                        Chooser.sendIndex(selectHandler, items.get(position).getId());
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Alert.send(cancelHandler);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Alert.send(cancelHandler);
                    }
                }).show();
    }
}
