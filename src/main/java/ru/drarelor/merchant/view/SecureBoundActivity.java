package ru.drarelor.merchant.view;

import android.support.v4.app.FragmentActivity;

/**
 * Root of the app's screens; it also holds the day that the payment history shows.
 */
public abstract class SecureBoundActivity extends FragmentActivity {
    /**
     * Milliseconds of the day shown in the history; 0 until a history screen sets it.
     */
    public static long time;
}
