package com.beldario.appid1467.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beldario.appid1467.R;
import com.beldario.appid1467.binder_module.NewBindActivity;
import com.beldario.appid1467.binder_module.RegionBindActivity;
import com.beldario.appid1467.helper.Prefs;
import com.beldario.appid1467.map_module.MarkerDetailsTracker;

import org.oscim.map.Map;

/**
 * The offline map on the map screen, the rules of the pop-ups over it and the network state.
 */
public abstract class MapBaseActivity extends BaseMapActivity {
    /** The info window's first header title, and its options. */
    protected String title = "";
    protected int flags;
    protected String extra = "";

    /** Loads the details of the marker the info window shows. */
    protected MarkerDetailsTracker tracker;

    /** Set once this screen has shown, or skipped, its pop-up. */
    protected boolean popUpShown;

    /** The VTM map of the open offline map; null until one is open. */
    protected Map mapView;

    protected DrawerLayout drawer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawer = findViewById(R.id.drawer_layout);
        loadDrawerMenu();
        updateNetworkState();
    }

    /** The drawer offers the other offline maps and the region picker. */
    private void loadDrawerMenu() {
        ListView menu = findViewById(R.id.drawer_list);
        menu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.offline_maps), getString(R.string.binder_choose_region)}));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawers();
                sendEvent("drawer", "click", String.valueOf(position));
                startActivity(new Intent(MapBaseActivity.this, position == 0 ? NewBindActivity.class : RegionBindActivity.class));
            }
        });
    }

    /** The menu icon of the action bar opens the drawer. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Opens the offline map file; the map then calls onComplete. */
    public void openMap(String mapFilePath) {
        mapView = mapController.openMap(mapFilePath);
    }

    /**
     * The offline map is open: a linked point the screen was started with is shown, centred at its
     * zoom, with its label.
     */
    @Override
    public void onComplete() {
        if (hasRequestedLocation()) {
            mapController.centerOn(requestLatitude, requestLongitude, requestZoom);
            if (requestLabel != null && !requestLabel.isEmpty()) {
                mapController.showMessage(requestLabel);
            }
        }
    }

    /** Pop-ups wait while anything else is open over the map. */
    protected boolean canShowPopUp() {
        return fragmentManager.getBackStackEntryCount() == 0 && !isFinishing();
    }

    /** The pop-ups belong to the free version. */
    protected boolean isPopUpEnabled() {
        return !Prefs.isPremium();
    }

    /** A screen opened on a linked point shows that point without a pop-up over it. */
    protected boolean isPopUpSuppressed() {
        return hasRequestedLocation();
    }

    /** The pop-up's picture, when one has been downloaded. */
    protected String getPopUpPath() {
        return helper.getMobotexFolder() + "pop_up.png";
    }

    protected void updateNetworkState() {
        offlineMode = !helper.isInternetAvailable();
    }

    /** A low mark in the rate prompt. */
    public void onLowRating() {
        sendFirebaseEvent("onPermissionDenied");
    }

    /** Called after the info window has been hidden. */
    public abstract void onInfoWindowClosed();

    /** Stops moving the map with the user's position. */
    public void pauseTracking() {
        mapController.setTracking(false);
    }

    protected boolean isTracking() {
        return mapController.isTracking();
    }
}
