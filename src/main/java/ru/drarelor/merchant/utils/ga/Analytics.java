/*
 * Sets up one process-wide Google Analytics tracker from resources and sends app-view hits that
 * carry a category and an event. When the tracking id resource is empty, no tracker is created and
 * both send methods return at once. A preference listener turns the app-level opt-out on or off
 * whenever the tracking preference changes.
 */
package ru.drarelor.merchant.utils.ga;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import ru.drarelor.merchant.R;

public class Analytics {

    // Local log
    private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.INFO;

    private static Tracker tracker;
    private static GoogleAnalytics googleAnalytics;
    private static Analytics instance;
    /**
     * Preferences hold their listeners weakly, so the listener is kept here for the life of the process.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener trackingListener;

    public static Analytics getInstance(Context context) {
        // The second null check inside the lock stops a thread that waited on the lock from
        // creating another instance.
        if (instance == null)
            synchronized (Analytics.class) {
                if (instance == null)
                    instance = new Analytics(context);
            }
        return instance;
    }

    private Analytics() {
    }

    /**
     * Calling this constructor directly also runs initializeGa, which replaces the static tracker
     * and listener.
     */
    public Analytics(Context context) {
        initializeGa(context);
    }

    private void initializeGa(final Context context) {
        String id = context.getString(R.string.ga_trackingId);
        if(null==id || id.length()==0) return;
        googleAnalytics = GoogleAnalytics.getInstance(context);
        tracker = googleAnalytics.getTracker(context.getString(R.string.ga_trackingId));
        googleAnalytics.setDryRun(context.getResources().getBoolean(R.bool.ga_is_dry_run));
        googleAnalytics.getLogger().setLogLevel(GA_LOG_VERBOSITY);
        // Set the opt out flag when user updates a tracking preference.
        SharedPreferences userPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        userPrefs
                .registerOnSharedPreferenceChangeListener(trackingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(
                            SharedPreferences sharedPreferences, String key) {
                        // The opt-out follows the stored boolean of the tracking preference, which
                        // is false when absent. It is applied only when that key changes, not at
                        // setup.
                        if (key.equals(context.getString(R.string.tracking_pref_key))) {
                            GoogleAnalytics.getInstance(context).setAppOptOut(
                                    sharedPreferences.getBoolean(key, false));
                        }
                    }
                });
    }

    public void send(String category) {
        if(null==tracker) return;
        // Values set on a tracker stay on it for later hits, so each send overwrites all three.
        tracker.set("&dt", category);
        tracker.set("&cd", category);
        tracker.set("&ea", category);
        tracker.send(MapBuilder.createAppView().build());
    }

    /**
     * This works like send(String), except that the third field takes event instead of category.
     */
    public void send(String category, String event) {
        if(null==tracker) return;
        tracker.set("&dt", category);
        tracker.set("&cd", category);
        tracker.set("&ea", event);
        tracker.send(MapBuilder.createAppView().build());
    }
}
