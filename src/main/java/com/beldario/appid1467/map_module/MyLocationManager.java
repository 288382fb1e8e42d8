/*
 * Keeps the newest device location for callers that poll getLocation. startPeriodicUpdates checks
 * the fine-location permission, registers this listener with each enabled provider, GPS before
 * network, and seeds the location from a last known fix. onLocationChanged then replaces it with
 * every new fix. stopPeriodicUpdates only unregisters, while disconnectClient also forgets the
 * kept location, so getLocation returns null until a new fix arrives.
 */
package com.beldario.appid1467.map_module;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Periodic location updates from the GPS and network providers, while the screen shows.
 */
public class MyLocationManager implements LocationListener {

    /**
     * Minimum time between updates, in milliseconds; the minimum distance passed with it is 0, so
     * updates are limited by time alone.
     */
    private static final long UPDATE_INTERVAL_MS = 5000;

    private final Context context;
    private final String tag;
    private final LocationManager locationManager;
    private Location location;

    public MyLocationManager(Context context, String tag) {
        this.context = context;
        this.tag = tag;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void startPeriodicUpdates() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Nothing is registered, so the kept location stays as it was, which is null on a
            // fresh instance.
            Log.d("MyLocationManager", tag + " no location permission");
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, this);
                // The seed is taken only once: GPS is tried first, so its last fix wins, and the
                // network's is used only when GPS had none (getLastKnownLocation can return null).
                if (location == null) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
        }
    }

    public void stopPeriodicUpdates() {
        locationManager.removeUpdates(this);
    }

    /** The latest location, or null while none is known. */
    public Location getLocation() {
        return location;
    }

    public void disconnectClient() {
        stopPeriodicUpdates();
        // Cleared so a later start seeds again from a last known fix rather than keeping a stale
        // one.
        location = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes from either provider overwrite each other with no accuracy check; the last one
        // delivered wins.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
