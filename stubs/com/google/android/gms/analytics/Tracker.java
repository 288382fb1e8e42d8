/* Stand-in for Google Analytics' Tracker (not served by Maven Central): keeps every hit in memory
 * and writes it to the log; nothing is sent. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void send(Map<String, String> hit) {
        sentHits.add(new HashMap<>(hit));
        Log.d("Tracker", trackingId + " hit: " + hit);
    }

    /** Copies of the hits sent through this tracker, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sentHits);
    }
}
