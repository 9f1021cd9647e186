/*
 * Shows an adapter-backed list dialog and reports the tapped row's position to a handler as an int
 * under "index". RBChooser reuses sendIndex, but it puts an item id under the same key.
 */
package ru.drarelor.merchant.view.components.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListAdapter;

/**
 * List dialog; the chosen row goes to the handler as "index" in the message data. A required
 * choice cannot be dismissed with back.
 */
public class Chooser {

    public static Dialog show(ListAdapter adapter, Handler handler, Activity activity, boolean required) {
        return show(adapter, null, handler, activity, required);
    }

    public static Dialog show(ListAdapter adapter, String title, final Handler handler, Activity activity, boolean required) {
        // required turns off cancelling, so back does nothing; tapping a row sends its index and
        // closes the dialog.
        return new AlertDialog.Builder(activity).setTitle(title).setCancelable(!required)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendIndex(handler, which);
                    }
                }).show();
    }

    /**
     * Unlike Alert.send this has no null check, so the handler must be set.
     */
    static void sendIndex(Handler handler, int index) {
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("index", index);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
