/* Stand-in for the Flurry SDK's FlurryAgent (not served by Maven Central): keeps logged event names
 * and errors in memory and writes them to the log; nothing is sent. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static final List<String> events = new ArrayList<>();
    private static final List<String> errors = new ArrayList<>();
    private static String apiKey;

    private FlurryAgent() {
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
        events.add(eventId);
        Log.d(TAG, "event: " + eventId + " " + parameters);
    }

    public static synchronized void onError(String errorId, String message, Throwable error) {
        errors.add(errorId);
        Log.d(TAG, "error: " + errorId + " " + message, error);
    }

    /** Names of the events logged so far, oldest first. */
    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** Ids of the errors reported so far, oldest first. */
    public static synchronized List<String> getReportedErrors() {
        return new ArrayList<>(errors);
    }

    /** The api key given to the last Builder.build(), or null if it was never called. */
    public static synchronized String getApiKey() {
        return apiKey;
    }

    public static class Builder {
        private boolean logEnabled;
        private boolean captureUncaughtExceptions;
        private long continueSessionMillis;
        private int logLevel;

        public Builder withLogEnabled(boolean enabled) {
            logEnabled = enabled;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            captureUncaughtExceptions = capture;
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            continueSessionMillis = millis;
            return this;
        }

        public Builder withLogLevel(int level) {
            logLevel = level;
            return this;
        }

        public void build(Context context, String key) {
            synchronized (FlurryAgent.class) {
                apiKey = key;
            }
            Log.i(TAG, "stand-in started: log=" + logEnabled + " captureCrashes=" + captureUncaughtExceptions
                    + " continueSessionMillis=" + continueSessionMillis + " logLevel=" + logLevel);
        }
    }
}
