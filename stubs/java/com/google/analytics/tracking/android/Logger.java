// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): it logs instead of sending.
package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Writes the analytics messages to the Android log at or above the chosen level.
 */
public class Logger {

    public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

    private LogLevel level = LogLevel.WARNING;

    public void setLogLevel(LogLevel level) {
        this.level = level;
    }

    void info(String message) {
        if (level.compareTo(LogLevel.INFO) <= 0) {
            Log.i("GAV3", message);
        }
    }
}
