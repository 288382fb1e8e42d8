package com.beldario.appid1467.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.beldario.appid1467.R;
import com.beldario.appid1467.callbacks.NavigationCallbacks;
import com.beldario.appid1467.database.MarkersTable;
import com.beldario.appid1467.database.UserTable;
import com.beldario.appid1467.expansion.SearchHelper;
import com.beldario.appid1467.expansion.ToolbarSearch;
import com.beldario.appid1467.helper.Settings;
import com.beldario.appid1467.map_module.search.AddressItem;
import com.beldario.appid1467.network.address_search.AddressSearch;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The map screen, opened by the start flow on the offline map ("map_trigger" "offline_map", or
 * "refresh_map" after an update), possibly on a linked point (latitude, longitude, zoom, label).
 */
public class SearchGlActivity extends SettingsBaseActivity implements NavigationCallbacks {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarSearch = new ToolbarSearch(layoutHolder.toolbar);
        searchHelper = new SearchHelper(layoutHolder.resultContainer, layoutHolder.noSearchResult);
        toolbarSearch.setOnSearchListener(new ToolbarSearch.OnSearchListener() {
            @Override
            public void onSearch(String query) {
                search(query);
            }
        });
        layoutHolder.resultContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openFoundPoint(foundPoints.valueAt(position));
            }
        });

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_bar_search) {
            search(toolbarSearch.getText());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows what the query finds in the map's database and, online, adds the addresses the
     * geocoders find inside the map. An empty query finds nothing.
     */
    private void search(final String query) {
        setSearchText(query);
        searchActive = true;
        foundPoints = searchHelper.find(query);
        showFoundPoints();
        if (!query.isEmpty() && helper.isInternetAvailable()) {
            new AddressSearch().search(query, new AddressSearch.Listener() {
                @Override
                public void onAddressesFound(ArrayList<AddressItem> addresses) {
                    // A reply to a search since reset or replaced is dropped.
                    if (searchActive && query.equals(searchQuery)) {
                        searchHelper.addAddresses(foundPoints, addresses);
                        showFoundPoints();
                    }
                }
            });
        }
    }

    private void showFoundPoints() {
        searchHelper.showResults(foundPoints, mapView);
        searchHelper.setActive(true);
        updatePointLayers();
    }

    /**
     * A tapped hit is shown in the info window and stored in the search history; an address is
     * first saved as a user point, which gives it an id.
     */
    private void openFoundPoint(HashMap<String, String> point) {
        if (point.get("server_id") == null) {
            point.put("server_id", saveUserPoint(null, point.get("name"), point.get("address"),
                    point.get("latitude"), point.get("longitude")));
        }
        searchHelper.addToHistory(point);
        mapController.centerOn(Double.parseDouble(point.get("latitude")), Double.parseDouble(point.get("longitude")), 0);
        openMarkerFromMap(point);
    }

    @Override
    protected void setSearchText(String text) {
        super.setSearchText(text);
        toolbarSearch.setText(text);
    }

    @Override
    protected void removePointLayers() {
        searchHelper.removePointLayer();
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

    /** The full version has been bought or restored: it shows no ads. */
    @Override
    public void hideAds() {
        layoutHolder.adsContainer.setVisibility(View.GONE);
    }

    /** Closes the full-version offer over the map. */
    @Override
    public void closePremiumOffer() {
        fragmentManager.popBackStack();
    }

    /** Nothing else on the map screen changes with the full version: route and navigator stay. */
    @Override
    public void onPremiumActivated() {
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
            hideInfoWindow();
        }
    }

    @Override
    public void onCatalogItemSelected() {
        sendFirebaseEvent("catalog_item_selected");
    }

    /** Undoes openCatalog: the catalog goes and the map comes back. */
    @Override
    public void hideCatalog() {
        mapController.showCatalog(false);
        mapController.setOverlayVisible(false);
        toolbarSearch.setActive(false);
        searchHelper.setShown(false);
        searchHelper.setActive(false);
        layoutHolder.toolbar.setTitle(getTitle());
        restoreMapControls();
    }

    @Override
    public void openMapById(String mapId) {
        int id = Integer.parseInt(mapId);
        if (checkOfflineMapAccess(getString(R.string.offline_maps), id)) {
            openOfflineMap(id);
            searchActive = true;
            foundPoints = searchHelper.findInMap(mapId);
            showFoundPoints();
        }
    }

    @Override
    public void showMapName(boolean show, String mapName) {
        layoutHolder.toolbar.setTitle(show ? mapName : "");
    }

    /** Opens the point of the points database, or else the user point, with that server id on the map, in its info window. */
    @Override
    public void openPointByServerId(String serverId) {
        MarkersTable table = new MarkersTable(this, new Settings().getDbFileName(this, "SearchGlActivity"));
        SparseArray<HashMap<String, String>> rows = table.select(MarkersTable.MAIN_COLUMNS, "server_id=?", new String[]{serverId});
        table.closeDatabase();
        if (rows.size() == 0) {
            UserTable users = new UserTable(this);
            rows = users.select(UserTable.allUserColumns, "server_id=?", new String[]{serverId});
            users.closeDatabase();
        }
        if (rows.size() > 0) {
            HashMap<String, String> row = rows.get(0);
            mapController.centerOn(Double.parseDouble(row.get("latitude")), Double.parseDouble(row.get("longitude")), 0);
            openMarkerFromMap(row);
        }
    }

    @Override
    public void onCatalogPointOpened() {
        sendFirebaseEvent("catalog_point_opened");
    }

    /** A history point becomes the start or the end of the route, and the directions come back. */
    @Override
    public void onHistoryPointSelected(String latitude, String longitude, String name, boolean isFrom) {
        if (isFrom) {
            setFromPoint(Double.parseDouble(latitude), Double.parseDouble(longitude), name);
        } else {
            setToPoint(Double.parseDouble(latitude), Double.parseDouble(longitude), name);
        }
        hideCatalog();
        openDirectionFragment(false);
    }
}
