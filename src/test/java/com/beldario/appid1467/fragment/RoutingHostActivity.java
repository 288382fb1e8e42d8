/*
 * Test host activity that implements both the directions and navigator callback interfaces. Most
 * callbacks append their name and arguments to calls, so tests can compare the exact order of host
 * calls. instructions and location are set by the test and returned by getInstructions and
 * getLastLocation. isNearRoute reports true for any location.
 */
package com.beldario.appid1467.fragment;

import android.location.Location;
import android.support.v4.app.FragmentActivity;

import com.beldario.appid1467.callbacks.LocationCallbacks;
import com.beldario.appid1467.callbacks.RouteListener;
import com.graphhopper.util.InstructionList;

import java.util.ArrayList;
import java.util.List;

/** Hosts DirectionsFragment and NavigatorFragment in tests and records what they ask of the host. */
public class RoutingHostActivity extends FragmentActivity implements LocationCallbacks, RouteListener {

    /**
     * Entries are a method name plus its argument, such as "openCatalog true", matching the
     * strings the tests expect.
     */
    final List<String> calls = new ArrayList<>();
    InstructionList instructions;
    Location location;

    @Override public void setToPoint(double lat, double lng, String name) { calls.add("setToPoint"); }
    @Override public void openDirectionFragment(boolean loadHistory) { calls.add("openDirectionFragment " + loadHistory); }
    @Override public void openCatalog(boolean categoryMode) { calls.add("openCatalog " + categoryMode); }
    @Override public void setMyLocationPoint(boolean isFrom) { calls.add("setMyLocationPoint " + isFrom); }
    @Override public void openFavoriteList(boolean isFrom) { calls.add("openFavoriteList " + isFrom); }
    @Override public void swapDirections() { calls.add("swapDirections"); }
    @Override public void loadStartDirection() { calls.add("loadStartDirection"); }
    @Override public void loadEndDirection() { calls.add("loadEndDirection"); }
    @Override public void closeDirectionFragment() { calls.add("closeDirectionFragment"); }
    /**
     * Records the call and reports success, so callers can go on as if routing started.
     */
    @Override public boolean startRouting() { calls.add("startRouting"); return true; }

    @Override public void speak(String text) { calls.add("speak " + text); }
    /**
     * Records nothing and answers true, so callers can treat every location as on the route.
     */
    @Override public boolean isNearRoute(Location location) { return true; }
    @Override public void deleteRoute(boolean resetSearch) { calls.add("deleteRoute " + resetSearch); }
    @Override public void closeNavigatorFragment() { calls.add("closeNavigatorFragment"); }
    @Override public InstructionList getInstructions() { return instructions; }
    @Override public Location getLastLocation() { return location; }
}
