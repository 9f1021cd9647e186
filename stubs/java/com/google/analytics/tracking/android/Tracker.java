// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): it logs instead of sending.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the fields set on it and logs each hit, merged with them, instead of sending it.
 */
public class Tracker {

    private final String trackingId;
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId, GoogleAnalytics analytics) {
        this.trackingId = trackingId;
        this.analytics = analytics;
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        if (analytics.optOut) {
            return;
        }
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        analytics.getLogger().info("hit for " + trackingId + (analytics.dryRun ? " (dry run): " : ": ") + hit);
    }
}
