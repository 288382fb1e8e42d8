package com.beldario.appid1467.views;

import android.graphics.Color;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1467.R;
import com.beldario.appid1467.activities.BaseMapActivity;
import com.beldario.appid1467.fragment.CatalogFragment;
import com.beldario.appid1467.fragment.ProFragment;
import com.beldario.appid1467.layout.ActivityViews;

import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.oscim.map.Map;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

/**
 * The map part of the map screen: the VTM map view in the map container and its round buttons,
 * the dimming overlay while something is open over the map, the hint, the search list and the
 * catalog state, and short messages.
 */
public class MapController {
    /** Zoom level the offline map opens at. */
    private static final int DEFAULT_ZOOM = 14;

    private final BaseMapActivity activity;
    private final ActivityViews views;
    private final int color;

    private MapView mapView;
    private MapFileTileSource tileSource;
    private Location myLocation;
    private boolean tracking;
    /** The category whose points the map shows, and the catalog's state. */
    private int mapId;
    private boolean categoryMode;
    private boolean catalogShown;

    public MapController(BaseMapActivity activity, ActivityViews views, int color) {
        this.activity = activity;
        this.views = views;
        this.color = color;
    }

    /**
     * Wires the round buttons (their symbols in the theme colour), and lifts the overlay when the
     * last fragment over the map is closed.
     */
    public void initialize() {
        views.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(1);
            }
        });
        views.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(-1);
            }
        });
        views.myPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracking = true;
                if (myLocation != null) {
                    centerOn(myLocation.getLatitude(), myLocation.getLongitude(), 0);
                }
            }
        });
        views.compassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map map = getMap();
                if (map != null) {
                    map.setMapPosition(map.getMapPosition().setBearing(0));
                }
            }
        });
        views.threeDButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map map = getMap();
                if (map != null) {
                    MapPosition position = map.getMapPosition();
                    map.setMapPosition(position.setTilt(position.getTilt() == 0 ? 60 : 0));
                }
            }
        });
        for (TextView button : new TextView[]{views.plusButton, views.minusButton, views.circleButton,
                views.myPositionButton, views.compassButton, views.threeDButton}) {
            button.setTextColor(color);
        }

        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    setOverlayVisible(false);
                }
            }
        });
    }

    public void show() {
        views.mapContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the offline map file with VTM in a new map view, which replaces the previous one, and
     * tells the activity the map is ready (Callback.onComplete). The map opens at the middle of
     * the file's area. Returns the VTM map, or null with a message when the file cannot be opened.
     */
    public Map openMap(String mapFilePath) {
        closeMap();
        MapFileTileSource source = new MapFileTileSource();
        source.setMapFile(mapFilePath);
        TileSource.OpenResult result = source.open();
        if (!result.isSuccess()) {
            showMessage(result.getErrorMessage());
            return null;
        }
        tileSource = source;
        mapView = new MapView(activity);
        views.mapContainer.addView(mapView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Map map = mapView.map();
        map.setBaseMap(tileSource);
        BoundingBox area = tileSource.getMapInfo().boundingBox;
        map.setMapPosition(area.getCenterPoint().getLatitude(), area.getCenterPoint().getLongitude(), 1 << DEFAULT_ZOOM);
        activity.onComplete();
        return map;
    }

    /** The map of the category mapId: the one whose points the map screen shows. */
    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    /** The tile source of the open offline map, or null when none is open. */
    public MapFileTileSource getTileSource() {
        return tileSource;
    }

    /** The VTM map of the open offline map, or null when none is open. */
    public Map getMap() {
        return mapView == null ? null : mapView.map();
    }

    /** True once an offline map is open. */
    public boolean isReady() {
        return tileSource != null;
    }

    /** Moves the map to the point, at the zoom level when it is above 0. */
    public void centerOn(double latitude, double longitude, int zoom) {
        Map map = getMap();
        if (map == null) {
            return;
        }
        MapPosition position = map.getMapPosition();
        position.setPosition(latitude, longitude);
        if (zoom > 0) {
            position.setZoomLevel(zoom);
        }
        map.setMapPosition(position);
    }

    /**
     * The user's last known position (null when unknown). The "my position" button moves the map
     * there and keeps it following the position until tracking is paused.
     */
    public void setMyLocation(Location location) {
        myLocation = location;
        if (tracking && location != null) {
            centerOn(location.getLatitude(), location.getLongitude(), 0);
        }
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isTracking() {
        return tracking;
    }

    /** Dims the map while a pop-up or a panel is open over it. */
    public void setOverlayVisible(boolean visible) {
        views.mapFrameContainer.setBackgroundColor(visible ? 0x80000000 : Color.TRANSPARENT);
    }

    /** A panel opened over the map dims it; closing it lifts the overlay. */
    public void setFragmentOpen(boolean open) {
        setOverlayVisible(open);
    }

    public void setHintVisible(boolean visible) {
        activity.findViewById(R.id.open_gl_hint).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The info window takes the lower part of the screen: the search list and the buttons go. */
    public void prepareInfoWindow() {
        views.resultContainer.setVisibility(View.GONE);
        views.noSearchResult.setVisibility(View.GONE);
        setControlsVisible(false);
    }

    public void resetInfoWindow() {
        setControlsVisible(true);
    }

    public void setControlsVisible(boolean visible) {
        views.bigCircles.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showMessage(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /** The start state: nothing over the map, no search list. */
    public void initState() {
        setOverlayVisible(false);
        closeSearch();
    }

    /** The height of the status bar in pixels, which panels opened over the map keep clear of. */
    public int getStatusBarHeight() {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public void closeSearch() {
        views.resultContainer.setVisibility(View.GONE);
        views.noSearchResult.setVisibility(View.GONE);
    }

    public void clearResults() {
        views.resultContainer.setAdapter(null);
        views.noSearchResult.setVisibility(View.GONE);
    }

    /** Whether the catalog, when shown, lists categories (true) or the search history (false). */
    public void setCategoryMode(boolean categoryMode) {
        this.categoryMode = categoryMode;
    }

    /**
     * Shows the catalog over the map (off the back stack: the host's back hides it), in its
     * category mode or, for the directions, its history; or removes it.
     */
    public void showCatalog(boolean show) {
        catalogShown = show;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment catalog = fragmentManager.findFragmentByTag("catalog_fragment");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (catalog != null) {
            transaction.remove(catalog);
        }
        if (show) {
            CatalogFragment catalogFragment = CatalogFragment.newInstance();
            catalogFragment.setDirectionsMode(!categoryMode);
            transaction.add(R.id.map_frame_container, catalogFragment, "catalog_fragment");
        }
        transaction.commitAllowingStateLoss();
    }

    public boolean isCatalogShown() {
        return catalogShown;
    }

    /** Opens the full-version screen (ProFragment) offered before the map opens. */
    public void prepareForPurchase() {
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.map_frame_container, ProFragment.newInstance(0))
                .addToBackStack(null).commitAllowingStateLoss();
    }

    private void zoomBy(int levels) {
        Map map = getMap();
        if (map == null) {
            return;
        }
        MapPosition position = map.getMapPosition();
        position.setZoomLevel(position.getZoomLevel() + levels);
        map.setMapPosition(position);
    }

    private void closeMap() {
        if (mapView != null) {
            views.mapContainer.removeView(mapView);
            mapView.onDestroy();
            mapView = null;
        }
        if (tileSource != null) {
            tileSource.close();
            tileSource = null;
        }
    }
}
