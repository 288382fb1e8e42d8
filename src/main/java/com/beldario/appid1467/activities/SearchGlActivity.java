package com.beldario.appid1467.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;

import com.beldario.appid1467.R;
import com.beldario.appid1467.callbacks.NavigationCallbacks;
import com.beldario.appid1467.database.MarkersTable;
import com.beldario.appid1467.expansion.SearchHelper;
import com.beldario.appid1467.expansion.ToolbarSearch;
import com.beldario.appid1467.helper.Settings;

import java.util.HashMap;

/**
 * The map screen, opened by the start flow on the offline map ("map_trigger" "offline_map", or
 * "refresh_map" after an update), possibly on a linked point (latitude, longitude, zoom, label).
 */
public class SearchGlActivity extends SettingsBaseActivity implements NavigationCallbacks {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewControls = new ToolbarSearch(layoutHolder.toolbar);
        directionPanel = new SearchHelper(layoutHolder.resultContainer);

        Intent intent = getIntent();
        if ("offline_map".equals(intent.getStringExtra("map_trigger"))
                || intent.getBooleanExtra("refresh_map", false)) {
            refreshMap();
        }
        if (savedInstanceState == null) {
            logAppStart();
            if (intent.getBooleanExtra("is_new_from_start", false)) {
                sendFirebaseEvent("map_start_new_user");
            } else if (intent.getBooleanExtra("is_old_from_start", false)) {
                sendFirebaseEvent("map_start_old_user");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_gl, menu);
        this.menu = menu;
        return true;
    }

    /** The search list the info window covered comes back. */
    @Override
    public void onInfoWindowClosed() {
        if (searchActive) {
            layoutHolder.resultContainer.setVisibility(View.VISIBLE);
        }
    }

    /** Opens the offline map again, when it is downloaded. */
    @Override
    public void refreshMap() {
        if (isOfflineMapDownloaded()) {
            openMap(getOfflineMapPath());
        }
    }

    @Override
    public void clearRoute() {
        setRouteVisible(false);
    }

    /** Closes the full-version offer over the map. */
    @Override
    public void showNavigation() {
        fragmentManager.popBackStack();
    }

    @Override
    public void hideNavigation() {
        if (fragmentManager.findFragmentByTag("navigator_fragment") != null) {
            clearRouteState();
        }
    }

    /** Back hides the catalog first. */
    @Override
    public void onBackPressed() {
        if (mapController.isCatalogShown()) {
            hideCatalog();
        } else {
            super.onBackPressed();
        }
    }

    /** Another map or point replaces the one the info window shows. */
    @Override
    public void prepareMapChange() {
        if (isInfoWindowOpen()) {
            pauseMarkers();
        }
    }

    @Override
    public void onCatalogItemSelected() {
        sendFirebaseEvent("catalog_item_selected");
    }

    /** Undoes setCompassMode: the catalog goes and the map comes back. */
    @Override
    public void hideCatalog() {
        mapController.showCatalog(false);
        mapController.setOverlayVisible(false);
        viewControls.setActive(false);
        directionPanel.setShown(false);
        directionPanel.setActive(false);
        restoreMapControls();
    }

    @Override
    public void openMapById(String mapId) {
        int id = Integer.parseInt(mapId);
        if (checkOfflineMapAccess(getString(R.string.offline_maps), id)) {
            openOfflineMap(id);
        }
    }

    @Override
    public void showMapName(boolean show, String mapName) {
        layoutHolder.toolbar.setTitle(show ? mapName : "");
    }

    /** Opens the point of the points database with that server id on the map, in its info window. */
    @Override
    public void openMapByServerId(String serverId) {
        MarkersTable table = new MarkersTable(this, new Settings().getDbFileName(this, "SearchGlActivity"));
        SparseArray<HashMap<String, String>> rows = table.select(MarkersTable.MAIN_COLUMNS, "server_id=?", new String[]{serverId});
        table.closeDatabase();
        if (rows.size() > 0) {
            HashMap<String, String> row = rows.get(0);
            mapController.centerOn(Double.parseDouble(row.get("latitude")), Double.parseDouble(row.get("longitude")), 0);
            openMarkerFromMap(row);
        }
    }

    @Override
    public void onServerMapOpened() {
        sendFirebaseEvent("catalog_point_opened");
    }

    /** A history point becomes the start or the end of the route, and the directions come back. */
    @Override
    public void onHistoryPointSelected(String latitude, String longitude, String name, boolean isFrom) {
        if (isFrom) {
            setFromPoint(Double.parseDouble(latitude), Double.parseDouble(longitude), name);
        } else {
            onLocationUpdate(Double.parseDouble(latitude), Double.parseDouble(longitude), name);
        }
        hideCatalog();
        setFollowing(false);
    }
}
