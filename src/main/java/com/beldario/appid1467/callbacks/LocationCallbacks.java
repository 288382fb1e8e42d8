package com.beldario.appid1467.callbacks;

public interface LocationCallbacks {

    /**
     * Accuracy arrives as a String, not a number, so an implementation must parse it before
     * comparing values.
     */
    void onLocationUpdate(double lat, double lng, String accuracyM);

    void setFollowing(boolean following);

    void setCompassMode(boolean compassMode);

    void setTracking(boolean enabled);

    void setNightMode(boolean nightMode);

    void onPause2();

    void loadStartDirection();

    void onTilt();

    void onVisible();

    boolean isLocationEnabled();
}
