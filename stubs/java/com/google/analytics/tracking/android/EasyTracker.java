// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): it logs instead of sending.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Screen tracking by activity start and stop; this stand-in only logs the activity names.
 */
public class EasyTracker {

    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.v("GAV3", "activityStart " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.v("GAV3", "activityStop " + activity.getClass().getName());
    }
}
