/*
 * Declares the analytics hooks a navigation screen reports to: session start, stop and state,
 * reroutes, arrivals, speech, instructions, errors and raw category, action and label events. It
 * fixes no call order.
 */
package com.beldario.appid1467.callbacks;

public interface AnalyticsSink {

    /**
     * Five strings go in and one key comes out; how they are joined is left to each implementer.
     */
    String buildEventKey(String category, String action, String normalizedLabel, String origin, String source);

    void onRouteSaved(String key, String from, String to, boolean saved);

    void setTrackingEnabled(boolean enabled, String reason);

    void onNavigationStart();

    void onNavigationStop();

    boolean isSessionActive();

    String getSessionId();

    void onReroute();

    void onScreenHidden();

    void onArrival();

    void onSpeakToggle(boolean enabled, String voice);

    void setSampleRate(int sampleRate);

    void setUserId(String userId);

    void flushEvents();

    void onInstruction(String text);

    void onError(String message);

    void logInfo(String message);

    void sendEvent(String category, String action, String label);
}
