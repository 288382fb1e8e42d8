/* Stand-in for Firebase Analytics' FirebaseAnalytics (not served by Maven Central): keeps the names
 * of logged events in memory and writes them to the log; nothing is sent. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<String> loggedEvents = new ArrayList<>();
    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** Records the event name while collection is enabled; drops it otherwise. */
    public synchronized void logEvent(String name, Bundle params) {
        if (!collectionEnabled) {
            Log.d("FirebaseAnalytics", "collection disabled, dropped: " + name);
            return;
        }
        loggedEvents.add(name);
        Log.d("FirebaseAnalytics", "event: " + name + " " + params);
    }

    /** Names of the events recorded so far, oldest first. */
    public synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }
}
