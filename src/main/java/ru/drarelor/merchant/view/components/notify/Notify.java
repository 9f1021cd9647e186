/*
 * Shows a toast of short or long duration with the given text; each call makes a new toast.
 */
package ru.drarelor.merchant.view.components.notify;

import android.content.Context;
import android.widget.Toast;

/**
 * Short pop-up notices (toasts).
 */
public class Notify {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
