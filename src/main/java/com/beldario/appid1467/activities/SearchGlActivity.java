package com.beldario.appid1467.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.beldario.appid1467.R;
import com.beldario.appid1467.expansion.SearchHelper;
import com.beldario.appid1467.expansion.ToolbarSearch;

/**
 * The map screen, opened by the start flow on the offline map ("map_trigger" "offline_map", or
 * "refresh_map" after an update), possibly on a linked point (latitude, longitude, zoom, label).
 */
public class SearchGlActivity extends SettingsBaseActivity {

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

    /** The full version has been bought or restored: it shows no ads. */
    @Override
    public void clearRoute() {
        layoutHolder.adsContainer.setVisibility(View.GONE);
    }

    /** Closes the full-version offer over the map. */
    @Override
    public void showNavigation() {
        fragmentManager.popBackStack();
    }

    /** Nothing else on the map screen changes with the full version: route and navigator stay. */
    @Override
    public void hideNavigation() {
    }
}
