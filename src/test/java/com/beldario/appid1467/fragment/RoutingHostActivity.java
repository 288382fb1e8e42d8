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

    final List<String> calls = new ArrayList<>();
    InstructionList instructions;
    Location location;

    @Override public void onLocationUpdate(double lat, double lng, String name) { calls.add("onLocationUpdate"); }
    @Override public void setFollowing(boolean following) { calls.add("setFollowing " + following); }
    @Override public void setCompassMode(boolean compassMode) { calls.add("setCompassMode " + compassMode); }
    @Override public void setTracking(boolean enabled) { calls.add("setTracking " + enabled); }
    @Override public void setNightMode(boolean nightMode) { calls.add("setNightMode " + nightMode); }
    @Override public void onPause2() { calls.add("onPause2"); }
    @Override public void loadStartDirection() { calls.add("loadStartDirection"); }
    @Override public void onTilt() { calls.add("onTilt"); }
    @Override public void onVisible() { calls.add("onVisible"); }
    @Override public boolean isLocationEnabled() { calls.add("isLocationEnabled"); return true; }

    @Override public void setRouteName(String name) { calls.add("speak " + name); }
    @Override public boolean isNearRoute(Location location) { return true; }
    @Override public void setRouteVisible(boolean visible) { calls.add("setRouteVisible " + visible); }
    @Override public void clearRouteState() { calls.add("clearRouteState"); }
    @Override public InstructionList getInstructions() { return instructions; }
    @Override public Location getRouteLocation() { return location; }
}
