package com.beldario.appid1467.callbacks;

/**
 * Map view operations that all return void, so callers get no confirmation back.
 */
public interface MapController {

    void pauseTracking();

    void startLocationUpdates(int level);

    void clearRoute();

    void showNavigation();

    void hideNavigation();

    void refreshMap();
}
