/*
 * Passes analytics events and caught errors straight on to Flurry's static agent, adding nothing
 * of its own.
 */
package com.beldario.appid1467.helper;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Flurry analytics calls.
 */
public class FlurryUtil {

    public static void logEvent(String eventId, Map<String, String> params) {
        FlurryAgent.logEvent(eventId, params);
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        FlurryAgent.onError(errorId, message, throwable);
    }
}
