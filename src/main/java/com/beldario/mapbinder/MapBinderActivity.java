/*
 * Shows a map of regions and turns a tapped point, or the user's location, into a chosen region.
 * onCreate builds a frame with the map view and a location button over backgroundColor, then
 * openMap centres it from the stored region and, if present, loads that region's offline map. Both
 * taps and the button go through selectRegionAt, which asks BinderHelper to search
 * relations2.json. The answer comes back through onPairReceived, which checks isRegionAvailable
 * and only then calls onRegionSelected. Subclasses supply logging, the location and the region
 * rules, and must set mapFolder before onCreate runs.
 */
package com.beldario.mapbinder;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.beldario.appid1467.R;
import com.beldario.appid1467.binder_module.BinderHelper;
import com.beldario.appid1467.callbacks.StringPairListener;
import com.beldario.appid1467.helper.MyPreferencesManager;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

import java.io.File;

/**
 * Map of regions: shows the offline map from the map folder over the background colour, and picks
 * the region (from relations2.json, which BinderService downloads) at a tapped point or at the
 * user's location.
 */
public abstract class MapBinderActivity extends AppCompatActivity implements StringPairListener {

    /**
     * Read once in onCreate, so it has to be set before then; a later change does not repaint the
     * frame.
     */
    protected int backgroundColor;
    private File databaseFile;
    /**
     * The map name is appended with no separator added, so the folder path must already end with
     * one.
     */
    private String mapFolder;
    protected MapView mapView;

    public void setDatabaseFile(File databaseFile) {
        this.databaseFile = databaseFile;
    }

    public void setMapFolder(String mapFolder) {
        this.mapFolder = mapFolder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setBackgroundColor(backgroundColor);
        mapView = new MapView(this);
        content.addView(mapView);
        Button myLocation = new Button(this);
        myLocation.setText(R.string.binder_my_location);
        content.addView(myLocation, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(content);

        // This runs after the map view exists and before the listeners are attached, so the first
        // frame already shows the stored region.
        openMap();
        final GestureDetector taps = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // Converts the tap's pixel position into a geographic point in the map's current
                // viewport.
                GeoPoint point = mapView.map().viewport().fromScreenPoint(event.getX(), event.getY());
                logEvent("binder", "map click", null);
                selectRegionAt(point.getLatitude(), point.getLongitude());
                return true;
            }
        });
        // Only taps pick a region; every touch still reaches the map, which moves and zooms.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                taps.onTouchEvent(event);
                // Returning false leaves the event unconsumed, so the map still pans and zooms on
                // the same touches.
                return false;
            }
        });
        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Location location = getLocation();
                logEvent("binder", "my location click", location == null ? "no location" : null);
                if (location != null) {
                    selectRegionAt(location.getLatitude(), location.getLongitude());
                }
            }
        });
    }

    /** Centres the map on the current region, showing its neighbours, and opens its offline map when the map folder holds it. */
    private void openMap() {
        MyPreferencesManager preferences = new MyPreferencesManager(this);
        // These are the strings JsonMenuLoader stores from the menu; text that is not a number
        // makes parseDouble throw. A scale of 1 << 7 (128) is zoom level 7.
        mapView.map().setMapPosition(Double.parseDouble(preferences.loadStringPreferences("latitude_center")),
                Double.parseDouble(preferences.loadStringPreferences("longitude_center")), 1 << 7);
        String mapName = preferences.loadStringPreferences("offline_map_name").replace(".zip", "");
        // For example, "region.zip" becomes "region", giving mapFolder + "region-gh/region.map".
        File mapFile = new File(mapFolder + mapName + "-gh/" + mapName + ".map");
        // With no name or no file, the map shows only the background colour at the stored centre.
        if (mapName.isEmpty() || !mapFile.exists()) {
            return;
        }
        MapFileTileSource tileSource = new MapFileTileSource();
        tileSource.setMapFile(mapFile.getAbsolutePath());
        mapView.map().setBaseMap(tileSource);
    }

    protected void selectRegionAt(double latitude, double longitude) {
        BinderHelper helper = new BinderHelper(new MyPreferencesManager(this));
        helper.setListener(this);
        // findRegionAt takes longitude before latitude, the reverse of this method's parameters.
        helper.findRegionAt(longitude, latitude, getFilesDir() + "/relations2.json");
    }

    /** BinderHelper reports the region found as (name, id). */
    @Override
    public void onPairReceived(String name, String region) {
        // A region the subclass rejects is dropped silently, with no event logged.
        if (!isRegionAvailable(region)) {
            return;
        }
        logFirebaseEvent("binder_region_selected");
        onRegionSelected(region, name);
    }

    protected abstract void logEvent(String category, String action, String label);

    protected abstract boolean isRegionAvailable(String region);

    public abstract String getAppId();

    protected abstract void logFirebaseEvent(String eventName);

    public abstract void onRegionSelected(String region, String name);

    protected abstract Location getLocation();
}
