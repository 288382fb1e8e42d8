package com.beldario.appid1467.callbacks;

/**
 * Navigation events; onRouteSaved delivers the key, both endpoints and a saved flag together.
 */
public interface NavigationCallbacks {

    void onRouteSaved(String key, String from, String to, boolean saved);

    void onNavigationStart();

    void onNavigationStop();

    void onReroute();

    void onArrival();

    void onSpeakToggle(boolean enabled, String voice);

    void onInstruction(String text);

    void onError(String message);
}
