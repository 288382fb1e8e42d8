package com.beldario.appid1467.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

import com.beldario.appid1467.helper.Prefs;
import com.beldario.appid1467.map_module.MarkerDetailsTracker;
import com.beldario.appid1467.menu.DownloadButton;
import com.beldario.appid1467.premium.PremiumChecker;

import java.io.File;
import java.util.HashMap;

/**
 * What the download, routing and search layers of the map screen share: the map controls, the
 * permissions they ask for, and the premium gate.
 */
public abstract class BaseActivity extends MarkerInfoActivity {
    protected DownloadButton downloadButton;

    /** Whether search results are shown, and the points found. */
    protected boolean searchActive;
    protected SparseArray<HashMap<String, String>> foundPoints = new SparseArray<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = new MarkerDetailsTracker(this, this);
    }

    abstract SparseArray<HashMap<String, String>> getDownloadParams();

    public abstract void setMenuHomeIcon();

    public abstract boolean areMapFilesValid();

    public abstract void onRouteCleared();

    public abstract void showInterstitial();

    /** True when storage may be written; otherwise asks for it with the request code and returns false. */
    protected boolean ensureStoragePermission(int requestCode) {
        if (hasStoragePermission()) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    /** Storage has just been granted: the app folder the map goes to can be made. */
    protected void onStoragePermissionGranted() {
        new File(helper.getMobotexFolder()).mkdirs();
    }

    protected boolean isLocationPermitted() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * False, offering the full version with the message, when the feature (1 = offline routing)
     * needs it: the free tries are used up or the offer is forced.
     */
    protected boolean isFeatureAvailable(String message, int feature) {
        if (new PremiumChecker().shouldShowOfferDialog(this, preferencesManager, langHelper)) {
            showPremiumDialog(0, false, message, 0);
            return false;
        }
        return true;
    }

    /** The free version shows an interstitial when the route panel is tapped. */
    protected void checkPremium() {
        if (!Prefs.isPremium()) {
            showInterstitial();
        }
    }

    /** The user's position moved, or is not known (null). */
    protected void updateMyLocation(Location location) {
        mapController.setMyLocation(location);
    }

    /** Keeps the map on the user's position while navigating. */
    protected void followLocation() {
        mapController.centerOn(lastLocation.getLatitude(), lastLocation.getLongitude(), 0);
    }

    protected void initMapControls() {
        restoreMapControls();
    }

    protected void hideMapControls() {
        mapController.setControlsVisible(false);
    }

    protected void restoreMapControls() {
        mapController.setControlsVisible(true);
    }

    protected void setSearchText(String text) {
        searchQuery = text;
    }

    /** Redraws the map's point layers. */
    protected void updatePointLayers() {
        if (mapView != null) {
            mapView.updateMap(true);
        }
    }

    /** Hook: the route panel was reset. */
    protected void resetRouteInfo() {
    }

    /** Hook: the route was shown ("showRoute", "showRouteInfo") or deleted ("deleteRoute"). */
    protected void onRouteStateChanged(String state) {
    }

    /** Hook: a route has just been drawn. */
    protected void updateRouteControls() {
    }

    /** Hook: the route's controls are in place. */
    protected void refreshControls() {
    }

    /** Hook: the found points' layer is removed. */
    protected void removePointLayers() {
    }

    @Override
    public void refreshPointLayers() {
        updatePointLayers();
    }
}
