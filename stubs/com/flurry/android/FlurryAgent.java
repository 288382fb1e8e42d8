/* Stand-in for the Flurry SDK's FlurryAgent (not served by Maven Central): writes events and errors
 * to the log; nothing is sent. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "event: " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable error) {
        Log.d(TAG, "error: " + errorId + " " + message, error);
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

        /**
         * Unlike the Flurry SDK, where build starts the agent with the given key, this stub only
         * logs the chosen settings.
         */
        public void build(Context context, String key) {
            Log.i(TAG, "stand-in started for " + key + ": log=" + logEnabled + " captureCrashes=" + captureUncaughtExceptions
                    + " continueSessionMillis=" + continueSessionMillis + " logLevel=" + logLevel);
        }
    }
}
