package ru.drarelor.merchant.utils;

import android.app.Activity;

/**
 * Applies the screen orientation to a screen.
 */
public class OrientationTools {

    /**
     * Applies the orientation kept in the settings (portrait unless changed).
     */
    public static void change(Activity activity, Settings settings) {
        set(activity, settings.getRequestedOrientation());
    }

    /**
     * orientation is an ActivityInfo.SCREEN_ORIENTATION_* value: 0 landscape, 1 portrait.
     */
    public static void set(Activity activity, int orientation) {
        // Takes effect at once. Changing orientation may recreate the activity.
        activity.setRequestedOrientation(orientation);
    }
}
