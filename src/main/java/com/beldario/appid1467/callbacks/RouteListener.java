/*
 * What turn-by-turn guidance asks of its host: speak text, test nearness to the route, reroute or
 * delete it, and read instructions.
 */
package com.beldario.appid1467.callbacks;

import android.location.Location;

import com.graphhopper.util.InstructionList;

public interface RouteListener {

    void speak(String text);

    boolean isNearRoute(Location location);

    void deleteRoute(boolean resetSearch);

    void setMyLocationPoint(boolean isFrom);

    void closeNavigatorFragment();

    boolean startRouting();

    InstructionList getInstructions();

    Location getLastLocation();
}
