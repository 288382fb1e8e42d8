package com.beldario.appid1467.callbacks;

import android.location.Location;

import com.graphhopper.util.InstructionList;

public interface RouteListener {

    void setRouteName(String name);

    boolean isNearRoute(Location location);

    void setRouteVisible(boolean visible);

    void setTracking(boolean enabled);

    void clearRouteState();

    boolean isLocationEnabled();

    /**
     * Returns the GraphHopper InstructionList type, which ties implementations to that library.
     */
    InstructionList getInstructions();

    Location getRouteLocation();
}
