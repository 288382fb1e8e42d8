package com.beldario.appid1467.callbacks;

public interface LocationCallbacks {

    /**
     * Sets the end point, as a favourite gives it; an empty name labels it by its coordinates.
     */
    void onLocationUpdate(double lat, double lng, String name);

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
