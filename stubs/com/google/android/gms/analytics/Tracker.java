/* Stand-in for Google Analytics' Tracker (not served by Maven Central): writes every hit to the
 * log; nothing is sent. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", trackingId + " hit: " + hit);
    }
}
