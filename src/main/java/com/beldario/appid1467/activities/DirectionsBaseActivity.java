/*
 * Plans and shows driving or walking routes on an offline vector map, as an abstract base activity
 * for a map screen. Start and end points are held as two Direction objects and saved both in
 * preferences (keyed by appId) and in the instance-state bundle. A route request runs in a fixed
 * order: generateRoute starts loadGraph and a polling thread, then onRouteReady on the main
 * thread, calculateRoute, calculatePath in an AsyncTask, and finally onRouteCalculated,
 * showRouteResult and drawRoute. The GraphHopper instance is shared by these threads and closed
 * after every calculation, so each route loads its graph again. When turn guidance is on, a
 * NavigatorFragment takes location updates and speaks through TextToSpeech.
 */
package com.beldario.appid1467.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.beldario.appid1467.R;
import com.beldario.appid1467.callbacks.LocationCallbacks;
import com.beldario.appid1467.callbacks.RouteListener;
import com.beldario.appid1467.expansion.SearchHelper;
import com.beldario.appid1467.expansion.ToolbarSearch;
import com.beldario.appid1467.fragment.DirectionsFragment;
import com.beldario.appid1467.fragment.NavigatorFragment;
import com.beldario.appid1467.helper.LogUtils;
import com.beldario.appid1467.helper.Prefs;
import com.beldario.appid1467.helper.V4Helper;
import com.beldario.appid1467.map_module.FavoriteListActivity;
import com.beldario.appid1467.map_module.GHAsyncTask;
import com.beldario.appid1467.map_module.MapHelper;
import com.beldario.appid1467.objects.Direction;
import com.beldario.appid1467.objects.MyGeoPoint;
import com.beldario.appid1467.objects.MyInstructionList;
import com.beldario.appid1467.premium.PremiumChecker;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.PathLayer;

/**
 * Subclasses build the map, the toolbar and the layout holder used here. This class adds routing
 * on top and answers the location, speech-engine, LocationCallbacks and RouteListener callbacks
 * that the directions and navigator fragments call into.
 */
public abstract class DirectionsBaseActivity extends UserPointActivity implements LocationListener, TextToSpeech.OnInitListener, LocationCallbacks, RouteListener {

    public final int requestCode = 5444;
    public final String editableType = "Editable";
    final String logTag = "DirectionsActivity";
    protected Menu menu;
    protected LinearLayout routingInfo;
    protected ImageView deleteIcon;
    protected SearchHelper searchHelper;
    protected ToolbarSearch toolbarSearch;
    /**
     * Filled from the best path only when turn guidance opens the navigator. getInstructions hands
     * it out, onSaveInstanceState saves it, and deleteRoute sets it back to null.
     */
    protected MyInstructionList instructions;

    /**
     * Counts graph load attempts in a row. Each background load adds one, and onPostExecute sets
     * it back to 0 after a success or after the third failed attempt.
     */
    int retryCount;

    /**
     * Created on the loadGraph background thread, read by the polling thread in generateRoute and
     * by the calculatePath background task, then closed and set to null by clearHopper on the main
     * thread once a calculation ends.
     */
    private GraphHopper hopper;
    /**
     * Set at the start of every background load and cleared only when the last attempt finishes.
     * isHopperReady reports false the whole time, retries included.
     */
    private boolean hopperLoading;
    private LocationManager locationManager;
    private TextView routeSizeText;
    private ProgressBar loader;
    private TextToSpeech tts;
    private SparseArray<HashMap<String, String>> routeCache = new SparseArray<>();
    private PremiumChecker premiumChecker;
    /**
     * Both points are replaced in onCreate and may then be restored from the bundle or from
     * preferences. startRouting treats a latitude or longitude of 0 as a missing point.
     */
    private Direction startDirection = null;
    private Direction endDirection = null;
    private DirectionsFragment directionFragment;
    // The panel was open when the screen stopped; onResume opens it again.
    private boolean directionAdded;

    /**
     * Set when the directions fragment opens or restoreRouteInfo shows the panel again, and
     * cleared by deleteRoute.
     */
    protected boolean routeActive = false;
    /**
     * Holds the end point that was actually routed to, after calculateRoute has swapped in the map
     * center for a point outside the map. centerMapOnRoute moves the map here, and skips the move
     * when either value is 0.
     */
    private double targetLatitude, targetLongitude;
    /**
     * Route length in kilometers. showRouteResult adds each best path's distance to it, and
     * deleteRoute sets it back to 0.
     */
    private double totalDistance = 0;
    /**
     * Holds the successful responses in the order they arrived. A non-empty list is how
     * restoreRouteInfo knows a route is still shown.
     */
    private ArrayList<GHResponse> responses = new ArrayList<>();

    /**
     * The single path overlay on the map. drawRoute removes the old layer and builds a new one for
     * each draw.
     */
    private PathLayer routeLayer = null;
    /**
     * Read from Prefs once in onCreate, while startRouting reads the preference again on each
     * call.
     */
    private boolean turnEnabled = false;
    /**
     * Accuracy limit in meters. onLocationChanged drops any fix whose accuracy is unknown or 40 m
     * or worse.
     */
    private final int minAccuracy = 40;
    /**
     * Set by onInit once the speech engine reports success. speak ignores its input until then.
     */
    private boolean ttsReady = false;

    /**
     * Shows the route info again if a route was calculated
     */
    public void restoreRouteInfo() {
        // The panel returns only if a calculated response is still held; deleteRoute clears
        // the list.
        if (responses != null && responses.size() > 0) {
            // Slides a toolbar that was moved off screen back to offset 0 before the panel
            // returns.
            hideToolbar();
            resetRouteInfo();
            routeActive = true;
            showRouteInfoPanel();
            onRouteStateChanged("showRouteInfo");
        }
    }

    /**
     * Shows the route info panel and hides the loader
     */
    protected void showRouteInfoPanel() {
        // This method and showRouteLoader both keep the panel visible. They differ only in showing
        // the delete icon or the spinner, so the panel gets a tap target only once a result
        // exists.
        routingInfo.setVisibility(View.VISIBLE);
        deleteIcon.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
    }

    /**
     * Shows the loader in the route info panel
     */
    protected void showRouteLoader() {
        deleteIcon.setVisibility(View.GONE);
        routingInfo.setVisibility(View.VISIBLE);
        loader.setVisibility(View.VISIBLE);
    }

    /**
     * Location callback
     */
    @Override
    public void onLocationChanged(Location location) {
        // A fix with accuracy 35 passes the check below, while one with accuracy 40 or with no
        // accuracy at all returns before any state changes.
        LogUtils.debug("GetDirectionsActivity", "onLocationChanged: " + location.getAccuracy());
        if (!location.hasAccuracy() || location.getAccuracy() >= minAccuracy)
            return;

        // The marker is moved first, and the fix is then kept as lastLocation for routing,
        // setMyLocationTo* and the navigator.
        updateMyLocation(location);
        lastLocation = location;

        LogUtils.debug("GetDirectionsActivity", "onLocationChanged isNavigatorAdded: " + isNavigatorShown());
        LogUtils.debug("GetDirectionsActivity", "onLocationChanged pathLayer: " + routeLayer);
        // Guidance gets the fix only when turn mode is on, a drawn route has points and a fragment
        // with the navigator tag is in the manager, so the cast below finds one.
        if (turnEnabled && routeLayer != null && routeLayer.getPoints().size() > 0 && isNavigatorShown()) {
            LogUtils.debug("GetDirectionsActivity", "onLocationChanged showInstructions");
            // The tag matches the one openNavigatorFragment uses when it adds the fragment.
            final NavigatorFragment navigatorFragment = (NavigatorFragment) getSupportFragmentManager().findFragmentByTag("navigator_fragment");
            navigatorFragment.onLocationChanged(location);
            followLocation();
        }
    }

    /**
     * Init Panel for routes
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Both points are created before super.onCreate, so they are not null while it runs.
        startDirection = new Direction();
        endDirection = new Direction();

        super.onCreate(savedInstanceState);

        CircleButtonListener listener = new CircleButtonListener();
        layoutHolder.circleButton.setOnClickListener(listener);

        // This activity is the init listener, so onInit decides when speak may talk.
        tts = new TextToSpeech(this, this);
        turnEnabled = Prefs.isTurnEnabled();
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        deleteIcon = (ImageView) findViewById(R.id.map_routing_delete_icon);
        loader = (ProgressBar) findViewById(R.id.map_routing_loader);

        routingInfo = (LinearLayout) findViewById(R.id.map_routing_info);
        // Tapping the result panel checks premium and then clears the route, and also clears the
        // search state because true is passed.
        routingInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkPremium();
                deleteRoute(true);
            }
        });
        routeSizeText = (TextView) findViewById(R.id.map_routing_size);

        setSupportActionBar(layoutHolder.toolbar);

        initMapControls();
        setMenuHomeIcon();

        // The fragment must exist before the restore below, because setFromName and setToName
        // write the point names into it.
        directionFragment = new DirectionsFragment();
        premiumChecker = new PremiumChecker();

        // Restores both points and their names from the bundle. The points have to be present,
        // because setToName formats coordinates from endDirection when the name is empty.
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable("startDirection") != null) {
                startDirection = (Direction) savedInstanceState.getSerializable("startDirection");
                setFromName(startDirection.getName());
            }
            if (savedInstanceState.getSerializable("endDirection") != null) {
                endDirection = (Direction) savedInstanceState.getSerializable("endDirection");
                setToName(endDirection.getName());
            }
            Log.d("savedInstanceState", "startDirection = " + startDirection);
            Log.d("savedInstanceState", "endDirection = " + endDirection);

            // The saved points only bring back the panel and the distance here.
            // onRestoreInstanceState draws them once the map is ready.
            Serializable points = savedInstanceState.getSerializable("route_points");
            if (points != null && points instanceof ArrayList) {
                resetRouteInfo();
                showRouteInfoPanel();
                totalDistance = savedInstanceState.getDouble("total_distance");
                setDistanceText(totalDistance);
                Log.d("Test", "drawRoute");
            }

            Serializable instructionList = savedInstanceState.getSerializable("instructionList");
            if (instructionList != null && instructionList instanceof MyInstructionList) {
                instructions = (MyInstructionList) instructionList;
            }
            // When true, onResume opens the directions fragment again, since onSaveInstanceState
            // and onStop popped it.
            directionAdded = savedInstanceState.getBoolean("is_direction_added");
        }
        mapController.initState();
    }

    /**
     * Shows or hides the search menu item
     */
    public void setSearchVisible(boolean value) {
        // Does nothing until menu has been assigned and contains the search item.
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.action_bar_search);
            if (item != null) {
                item.setVisible(value);
            }
        }
    }

    /**
     * Clears the route layer and the route state
     */
    @Override
    public void deleteRoute(final boolean value) {

        // value decides whether an active search is reset as well. The routing paths pass false,
        // so a route being recalculated leaves search results alone.
        Log.d("GetDirectionsActivity", "deleteRoute");
        sendEvent("map", "vector", "delete route");
        routeActive = false;
        totalDistance = 0;
        if (routeLayer != null) {
            routeLayer.clearPath();
        }
        responses.clear();

        hideRouteInfoPanel();
        instructions = null;
        // Undoes the keep-screen-on flag that showRouteResult sets for a shown route.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only a user delete while a search is active clears the results, removes and redraws the
        // point layers, and brings back the search menu item.
        if (searchActive && value) {
            setMenuHomeIcon();
            setSearchText("");
            mapController.clearResults();
            foundPoints.clear();
            removePointLayers();
            updatePointLayers();
            searchActive = false;
            setSearchVisible(true);
        }
        onRouteStateChanged("deleteRoute");
        // A forced map update, so the cleared path disappears at once.
        mapView.updateMap(true);


    }

    /**
     * Exchange points on view controls
     */
    @Override
    public void swapDirections() {
        // Start and end are swapped, and both are saved again under the appId keys so the swap
        // survives a restart.
        final Direction swap = startDirection;
        startDirection = endDirection;
        // When the new start has no name, setFromName leaves the old "from" text in place, while
        // setToName below falls back to showing coordinates.
        setFromName(startDirection.getName());

        preferencesManager.saveSerializable("from_direction_saved" + appId, startDirection);

        endDirection = swap;
        setToName(endDirection.getName());
        preferencesManager.saveSerializable("to_direction_saved" + appId, endDirection);
    }

    /**
     * The navigator counts as shown exactly when a fragment with this tag is in the support
     * fragment manager.
     */
    private boolean isNavigatorShown() {
        return getSupportFragmentManager().findFragmentByTag("navigator_fragment") != null;
    }

    /**
     * Open NavigatorFragment
     */
    public void openNavigatorFragment(double distance) {

        // Pops the directions fragment first, so the navigator replaces it on the back stack
        // instead of stacking over it.
        LogUtils.debug("GetDirectionsActivity", "openNavigatorFragment");
        closeDirectionFragment();

        if (!isNavigatorShown()) {
            LogUtils.debug("GetDirectionsActivity", "add NavigatorFragment");
            // The fragment receives the route length in kilometers, as computed in
            // showRouteResult.
            NavigatorFragment navigatorFragment = NavigatorFragment.newInstance(distance, backgroundColor, mapController.getStatusBarHeight());
            if (isTracking()) {
                pauseTracking();
            }
            mapController.setOverlayVisible(true);
            hideMapControls();

            // Added under a tag, which isNavigatorShown and onLocationChanged rely on.
            // commitAllowingStateLoss lets this commit go ahead even after the state has been
            // saved.
            FragmentTransaction mFragmentTransaction = fragmentManager.beginTransaction();
            mFragmentTransaction.add(R.id.map_frame_container, navigatorFragment, "navigator_fragment");
            mFragmentTransaction.addToBackStack(null);
            mFragmentTransaction.commitAllowingStateLoss();

        } else {
            // Reached when a navigator is already present, so a second one is never added.
            Toast.makeText(this, "Error to open navigation", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the directions fragment
     */
    @Override
    public void openDirectionFragment(boolean value) {
        // Opens only if the fragment is not yet added and isFeatureAvailable allows it. Otherwise
        // the call changes nothing besides the logged event.
        Log.d("GetDirectionsActivity", "openDirectionFragment 1");
        firebaseUtil.logEvent("openDirectionFragment", new Bundle());
        final String message = getString(R.string.buy_premium_to_trace_route_offline);
        if (!directionFragment.isAdded() && isFeatureAvailable(message, 1)) {
            Log.d("GetDirectionsActivity", "openDirectionFragment 2");
            if (isTracking()) {
                pauseTracking();
            }
            drawer.closeDrawers();
            mapController.setOverlayVisible(true);
            hideMapControls();
            // The circle button passes true and the favorite result and onResume paths pass false.
            // The flag goes to the fragment unchanged.
            directionFragment.setLoadHistory(value);
            routeActive = true;
            directionFragment.setBackgroundColor(backgroundColor);
            FragmentTransaction mFragmentTransaction = fragmentManager.beginTransaction();
            mFragmentTransaction.add(R.id.map_frame_container, directionFragment);
            mFragmentTransaction.addToBackStack(null);
            mFragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Checks whether the map files are valid
     */
    @Override
    public boolean areMapFilesValid() {
        return mapFileManager.checkIsMapFilesValid();
    }

    /**
     * Rounds through the decimal text of the double, which keeps a value such as 52.52005 at that
     * value, so HALF_UP to 4 places gives 52.5201 before it is turned into a float for display.
     */
    private float roundToFloat(double value, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);

        return bd.floatValue();
    }

    /**
     * Restores the saved start point
     */
    @Override
    public void loadStartDirection() {
        // Reads the start point saved by setFromPoint, swapDirections or setMyLocationToFrom under
        // the per-appId key. With nothing saved, the current start stays.
        Object fromObject = preferencesManager.loadSerializable("from_direction_saved" + appId, Direction.class);
        Log.d("GetDirectionsActivity", "fromObject: " + fromObject);
        if (fromObject == null) {
            return;
        }

        startDirection = (Direction) fromObject;
        if (startDirection.isMyPosition()) {
            // A saved "my position" start is not restored from its stored coordinates. It is
            // resolved again from lastLocation through setMyLocationPoint(true).
            setMyLocationPoint(true);
        } else {
            setFromName(startDirection.getName());
        }
    }

    /**
     * A null or empty name changes nothing, neither the direction nor either text field of the
     * fragment.
     */
    private void setFromName(String name) {
        if (name != null && !name.equals("")) {
            startDirection.setName(name);
            directionFragment.setFromText(name);
            directionFragment.setFromButtonText(name);
        }
    }

    /**
     * For an empty name, the end direction keeps its name, and both fields show its coordinates
     * instead. For example, 48.858370, 2.294481 is shown as "48.8584, 2.2945".
     */
    private void setToName(String name) {
        if (name != null && !name.equals("")) {
            endDirection.setName(name);
            directionFragment.setToText(name);
            directionFragment.setToButtonText(name);
        } else {
            final String coordinates = String.format("%s, %s", roundToFloat(endDirection.getLatitude(), 4), roundToFloat(endDirection.getLongitude(), 4));
            directionFragment.setToText(coordinates);
            directionFragment.setToButtonText(coordinates);
        }
    }

    /**
     * Restores the saved end point
     */
    @Override
    public void loadEndDirection() {
        // The mirror of loadStartDirection, for the end point under its own key.
        Object toObject = preferencesManager.loadSerializable("to_direction_saved" + appId, Direction.class);
        Log.d("GetDirectionsActivity", "toObject: " + toObject);
        if (toObject == null) {
            return;
        }

        endDirection = (Direction) toObject;
        if (endDirection.isMyPosition()) {
            // A saved "my position" end is resolved again from lastLocation through
            // setMyLocationPoint(false).
            setMyLocationPoint(false);
        } else {
            setToName(endDirection.getName());
        }
    }

    /**
     * Hides the route info panel
     */
    public void hideRouteInfoPanel() {
        // The null check lets this run before onCreate has looked up the panel.
        if (routingInfo != null) {
            routingInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the route distance
     */
    public void setDistanceText(double value) {
        // value is in kilometers. With miles on, 12.345 km becomes 12.345 / 1.60934 = 7.67 mi. The
        // default locale sets the decimal separator.
        if (routeSizeText != null) {
            if (Prefs.isMiles()) {
                routeSizeText.setText(String.format(Locale.getDefault(), "%.2f %s", value / 1.60934, getString(R.string.mile)));
            } else {
                routeSizeText.setText(String.format(Locale.getDefault(), "%.2f %s", value, getString(R.string.km_abbr)));
            }
        }
    }

    /**
     * Closes the directions fragment
     */
    @Override
    public void closeDirectionFragment() {
        // popBackStack removes the top back-stack entry, which is the fragment most recently added
        // with addToBackStack.
        LogUtils.debug("GetDirectionsActivity", "closeDirectionFragment");
        LogUtils.debug("MainView", "closeDirectionFragment");
        mapController.setFragmentOpen(false);
        restoreMapControls();
        fragmentManager.popBackStack();
    }

    @Override
    public void closeNavigatorFragment() {
        // Unlike closing the directions fragment, this also hides the route panel, since the
        // navigator showed the distance in its place.
        hideRouteInfoPanel();
        LogUtils.debug("MainView", "closeNavigatorFragment");
        mapController.setFragmentOpen(false);
        restoreMapControls();
        fragmentManager.popBackStack();
    }

    /**
     * Checks both points and starts routing; returns true if routing was not started
     */
    @Override
    public boolean startRouting() {
        // Returns true when no routing started, either because the offer dialog was shown or
        // because a point is missing, and false once generateRoute has been called.
        if (premiumChecker.shouldShowOfferDialog(this, preferencesManager, langHelper)) {
            return true;
        }
        // A coordinate of exactly 0 counts as unset, so a point on the equator or on the prime
        // meridian is rejected with the "field is required" message.
        if (startDirection.getLatitude() == 0 || startDirection.getLongitude() == 0) {
            mapController.showMessage("\"" + getString(R.string.routing_from) + "\" - " + getString(R.string.field_is_required));
            return true;
        } else if (endDirection.getLatitude() == 0 || endDirection.getLongitude() == 0) {
            mapController.showMessage("\"" + getString(R.string.routing_to) + "\" - " + getString(R.string.field_is_required));
            return true;
        } else {
            // The turn preference is read fresh here, while onLocationChanged and showRouteResult
            // use the value read in onCreate.
            if (Prefs.isTurnEnabled()) {
                closeNavigatorFragment();
            }

            final Intent intent = new Intent();
            intent.putExtra("startLat", startDirection.getLatitude());
            intent.putExtra("startLng", startDirection.getLongitude());
            intent.putExtra("endLat", endDirection.getLatitude());
            intent.putExtra("endLng", endDirection.getLongitude());
            intent.putExtra("startName", startDirection.getName());
            intent.putExtra("endName", endDirection.getName());

            // The string becomes the GraphHopper vehicle in calculatePath, so the loaded graph
            // must contain it.
            final String routingType;
            if (!Prefs.isRouteTypeFoot()) {
                Log.d("DirectionsActivity", "car");
                routingType = "car";
                sendEvent("routing", "generate", "car");
            } else {
                Log.d("DirectionsActivity", "foot");
                routingType = "foot";
                sendEvent("routing", "generate", "foot");
            }

            intent.putExtra("routingType", routingType);

            // While the full-version offer applies, each route uses one of the free tries.
            showTriesLeftToast();
            // Centers the map on the end point when the route is drawn.
            generateRoute(routingType, startDirection.getLatitude(), startDirection.getLongitude(), endDirection.getLatitude(), endDirection.getLongitude(), true);

            return false;
        }
    }

    /**
     * Loads the graph and calculates the route once it is ready
     */
    @SuppressLint("StaticFieldLeak")
    public void generateRoute(final String vehicle, final double startLat, final double startLng, final double endLat, final double endLng, final boolean centerMapOnRoute) {
        firebaseUtil.logEvent("route_generate", new Bundle());
        LogUtils.debug("GetDirectionsActivity", "generateRoute for " + vehicle);
        // loadGraph returns at once and loads in the background. The thread below polls
        // isHopperReady once per second, at most 7 times (about 7 s), and then routes whether or
        // not the graph is ready. If hopper is still null then, hopper.route throws a
        // NullPointerException, which calculatePath turns into the "route not found" toast.
        loadGraph(vehicle);
        // The poll runs off the main thread so the wait does not block the UI. x counts the
        // one-second sleeps.
        new Thread() {
            int x = 0;

            @Override
            public void run() {
                while (!isHopperReady() && x < 7) {
                    try {
                        Log.d("GetDirectionsActivity", "x= " + x);
                        sleep(1000);
                        x++;
                    } catch (InterruptedException e) {
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Passed back to the main thread, because onRouteReady changes views and
                        // map layers.
                        onRouteReady(startLat, startLng, endLat, endLng, vehicle, centerMapOnRoute);
                    }
                });
            }
        }.start();
    }

    /**
     * Clears the previous route and calculates a new one
     */
    public void onRouteReady(final double startLat, final double startLng, final double endLat, final double endLng, final String vehicle, final boolean centerMapOnRoute) {
        firebaseUtil.logEvent("route_ready", new Bundle());
        // This must run before calculateRoute. It zeroes totalDistance and clears responses, so
        // the new result is not added on top of the previous route. generateRoute's polling thread
        // hands this method to the main thread, which the map and the route views belong to.
        deleteRoute(false);
        // deleteRoute has just hidden the panel, and this shows it again with the spinner while
        // the path is computed.
        showRouteLoader();
        resetRouteInfo();
        calculateRoute(startLat, startLng, endLat, endLng, vehicle, centerMapOnRoute);
    }

    /**
     * Replaces points outside the map with the map center and calculates the path
     */
    public void calculateRoute(final double startLat, final double startLng, final double endLat, final double endLng, final String vehicle, final boolean centerMapOnRoute) {

        // Points outside the map are swapped for the stored map center, and outsideMap makes
        // onPostExecute warn about it. For example, an end point outside the map routes from the
        // start to the center, which also becomes the centering target.
        double mStartLat = startLat;
        double mStartLng = startLng;
        double mEndLat = endLat;
        double mEndLng = endLng;
        boolean outsideMap = false;
        if (!MapHelper.isPointInMap(startLat, startLng)) {
            mStartLat = getCenterLatitude();
            mStartLng = getCenterLongitude();
            outsideMap = true;
        }

        if (!MapHelper.isPointInMap(endLat, endLng)) {
            mEndLat = getCenterLatitude();
            mEndLng = getCenterLongitude();
            outsideMap = true;
        }
        targetLatitude = mEndLat;
        targetLongitude = mEndLng;
        calculatePath(mStartLat, mStartLng, mEndLat, mEndLng, outsideMap, vehicle, centerMapOnRoute);
    }

    /**
     * Calculate path action
     */
    @SuppressLint("StaticFieldLeak")
    private void calculatePath(final double startLat, final double startLng, final double endLat, final double endLng, final boolean outsideMap, final String vehicle, final boolean centerOnRoute) {
        Log.d("GetDirectionsActivity", "calculating path ..." + startLat + ", " + startLng + "," + endLat + "," + endLng + ", type = " + vehicle);
        sendEvent("map", "vector", "start calc route");
        firebaseUtil.logEvent("route_start_calculate", new Bundle());
        new AsyncTask<Void, Void, GHResponse>() {
            // Set only on the background thread before the result is returned: 1 for
            // IllegalStateException, 2 for any other RuntimeException, NullPointerException
            // included, and 0 when no exception occurred.
            int errorCode = 0;

            protected GHResponse doInBackground(Void... v) {

                // A start coordinate of 0 returns null with errorCode 0, which gives the generic
                // "route not found" toast.
                if (startLat == 0 || startLng == 0) {
                    return null;
                }

                try {
                    // Bidirectional A* is requested, and the instructions hint makes the best path
                    // carry turn instructions for MyInstructionList.
                    final GHRequest request = new GHRequest(startLat, startLng, endLat, endLng).setVehicle(vehicle).setAlgorithm("astarbi");
                    request.getHints().put("instructions", "true");
                    return hopper.route(request);
                } catch (IllegalStateException e) {
                    errorCode = 1;
                    return null;
                } catch (NullPointerException n) {
                    errorCode = 2;
                    return null;
                } catch (RuntimeException r) {
                    errorCode = 2;
                    return null;
                }
            }

            // Runs on the main thread. The outside-map warning shows whatever the outcome.
            protected void onPostExecute(final GHResponse response) {
                Log.d("GetDirectionsActivity", "onPostExecute");
                if (outsideMap) {
                    Toast.makeText(DirectionsBaseActivity.this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
                }
                // Releases the graph after every calculation, success or failure, so the next
                // route has to load it again through loadGraph.
                clearHopper();
                if (response != null && !response.hasErrors()) {
                    onRouteCalculated(response, centerOnRoute);
                    // Runs after onRouteCalculated, once the panel, the layer and the distance are
                    // in place.
                    resetRouteInfo();
                } else {
                    sendEvent("map", "vector", "end calc route with error");
                    // Every error branch calls deleteRoute, which hides the panel and so removes
                    // the spinner that onRouteReady showed.
                    if (errorCode == 1) {
                        Toast.makeText(DirectionsBaseActivity.this, getString(R.string.update_your_map), Toast.LENGTH_SHORT).show();
                        deleteRoute(false);
                    } else if (errorCode == 2) {
                        Toast.makeText(DirectionsBaseActivity.this, getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
                        deleteRoute(false);
                    } else {
                        Toast.makeText(DirectionsBaseActivity.this, getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
                        deleteRoute(false);
                    }

                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Show route on map
     */
    private void onRouteCalculated(final GHResponse response, boolean centerOnRoute) {
        LogUtils.debug("GetDirectionsActivity", "calc success");
        sendEvent("activation", "get directions", "load");
        firebaseUtil.logEvent("route_end_calculate", new Bundle());
        sendEvent("map", "vector", "end calc route success");
        // Adds the response at the end of the list, which restoreRouteInfo later checks.
        responses.add(responses.size(), response);
        showRouteInfoPanel();
        onRouteStateChanged("showRoute");
        updateRouteControls();
        // The panel is shown before the result is drawn, so setDistanceText fills a panel that is
        // already visible.
        showRouteResult(response, centerOnRoute);
        refreshControls();
    }

    /**
     * Calculated route action
     */
    private void showRouteResult(final GHResponse response, boolean centerOnRoute) {

        // onPostExecute only passes responses without errors, so the else branch logs only when
        // called from elsewhere.
        if (!response.hasErrors()) {
            final PathWrapper best = response.getBest();
            drawRoute(toGeoPoints(best.getPoints()), centerOnRoute);

            // GraphHopper reports distance in meters, so dividing by 100 and then by 10 gives
            // kilometers: 12345 m becomes 12.345 km. The value is added to totalDistance rather
            // than assigned. That only works because onRouteReady calls deleteRoute(false)
            // first, which resets totalDistance to 0.
            totalDistance = totalDistance + ((best.getDistance() / 100) / 10); // meters to kilometers
            // Turn guidance starts only with a known location inside the map. Otherwise the
            // distance goes to the panel.
            if (turnEnabled && lastLocation != null && MapHelper.isPointInMap(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                instructions = new MyInstructionList(best.getInstructions(), null);
                openNavigatorFragment(totalDistance);
            } else {
                setDistanceText(totalDistance);
            }

            // The screen is kept on while a route is shown. deleteRoute clears the flag again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else {
            Log.d("DirectionsActivity", "calc error:" + response.getErrors());
        }
    }

    @Override
    public InstructionList getInstructions() {
        // Null when no route exists or the navigator was never opened for the current route.
        return instructions;
    }

    @Override
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Draw route action
     */
    private void drawRoute(ArrayList<MyGeoPoint> points, boolean centerMapOnRoute) {
        // With null points, such as a restore with no saved route, nothing changes and any
        // existing layer stays.
        Log.d("DirectionsActivity", "draw calc");

        if (points == null) return;

        // The old layer is removed first, so only one route path is ever on the map.
        if (routeLayer != null) {
            mapView.layers().remove(routeLayer);
        }
        routeLayer = new PathLayer(mapView, Color.parseColor("#ff7f50"), 6f);

        for (int i = 0; i < points.size(); i++) {
            final MyGeoPoint point = points.get(i);
            GeoPoint geoPoint = new GeoPoint(point.getLatitude(), point.getLongitude());
            routeLayer.addPoint(geoPoint);
        }

        // The map is moved before the new layer is added, and the forced update below redraws both
        // at once.
        if (centerMapOnRoute) {
            centerMapOnRoute();
        }

        mapView.layers().add(routeLayer);
        mapView.updateMap(true);
    }

    private void centerMapOnRoute() {
        // Keeps the current zoom and rotation and moves only the center to the routed end point.
        if (mapView != null && targetLatitude != 0 && targetLongitude != 0) {
            MapPosition position = mapView.getMapPosition();
            position.setPosition(targetLatitude, targetLongitude);

            mapView.setMapPosition(position);
        }
    }

    @Override
    public boolean isNearRoute(Location location) {
        // Scans every path vertex and returns at the first one within 100 m of the location. Only
        // the vertices are measured, not the segments between them, and the work grows with the
        // length of the path.
        if (routeLayer != null && routeLayer.getPoints() != null) {
            for (GeoPoint point : routeLayer.getPoints()) {
                Location routePoint = new Location("");
                routePoint.setLatitude(point.getLatitude());
                routePoint.setLongitude(point.getLongitude());
                if (routePoint.distanceTo(location) < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Releases the routing graph
     */
    private void clearHopper() {
        // After this the graph is gone, so any later route has to go through loadGraph again.
        Log.d("DirectionsActivity", "Clear hopper");
        if (hopper != null)
            hopper.close();
        hopper = null;

        // Only asks the runtime to collect the released graph memory.
        System.gc();
    }

    @Override
    public void onInit(int status) {
        // Any status other than SUCCESS leaves speech off for the life of the activity.
        if (status == TextToSpeech.SUCCESS)
            ttsReady = true;
    }

    // Whether the graph is loaded and ready for routing
    private boolean isHopperReady() {
        // False while a load is running or after clearHopper, which keeps generateRoute's polling
        // thread waiting.
        if (hopper == null || hopperLoading) {
            Log.d("DirectionsActivity", "Prepare finished but hopper not ready. This happens when there was an error while loading the files");
            return false;
        }
        return true;
    }


    /**
     * Loads the routing graph of the current map
     */
    @SuppressLint("StaticFieldLeak")
    private void loadGraph(final String vehicle) {
        // Each run creates a new GraphHopper instance and loads it from storage off the main
        // thread. onPostExecute retries on error, up to three attempts in all.
        new GHAsyncTask<Void, Void, Path>() {
            protected Path saveDoInBackground(Void... v) throws Exception {
                retryCount++;
                hopperLoading = true;
                // Assigned before load, so the field is already non-null while load is still
                // running. hopperLoading keeps isHopperReady false during that time.
                hopper = new GraphHopper().forMobile();

                // Contraction hierarchies are turned off for maps where
                // V4Helper.isMapMustV4(appId) holds. This is done before load so the graph is
                // opened in that mode.
                if (V4Helper.isMapMustV4(appId)) {
                    hopper.setCHEnabled(false);
                }

                // The graph folder is the offline map file path with "-gh" appended, unless it
                // already ends that way. For example, a map named "region" loads from
                // "<folder>/region-gh".
                File file = new File(helper.getMobotexFolder());

                String mapName = getOfflineMapName();

                File mapFile = new File(file, mapName);
                String path = mapFile.getAbsolutePath();
                if (!path.endsWith("-gh")) {
                    path += "-gh";
                }
                Log.d("GetDirectionsActivity", "Path: " + path);
                hopper.load(path);

                return null;
            }

            protected void onPostExecute(Path o) {
                if (hasError()) {
                    Log.d("DirectionsActivity", "An error happend while creating graph: "
                            + getErrorMessage());
                    // With retryCount at 1 or 2 the load starts again. After the third failure the
                    // counter goes back to 0 and loading stops.
                    if (retryCount < 3) {
                        // The retry is still loading, so hopperLoading stays set until it ends.
                        loadGraph(vehicle);
                        return;
                    } else {
                        retryCount = 0;
                    }

                } else {
                    Log.d("DirectionsActivity", "Finished loading graph.");
                    retryCount = 0;
                }
                // Reached after a success or after the final failure, and that lets the polling in
                // generateRoute stop waiting.
                hopperLoading = false;
            }
        }.execute();
    }

    /**
     * Closes routing and shows the catalog
     */
    @Override
    public void openCatalog(boolean categoryMode) {
        // Without storage permission the call only requests it, with request code 544, and leaves
        // routing as it is.
        if (!hasStoragePermission()) {
            ensureStoragePermission(544);
            return;
        }

        // The directions state is reset and the fragment popped before search and catalog mode are
        // turned on.
        directionFragment.resetState();
        closeDirectionFragment();
        mapController.closeSearch();
        mapController.clearResults();
        mapController.setOverlayVisible(true);
        hideRouteInfoPanel();
        resetRouteInfo();
        toolbarSearch.setActive(true);
        searchHelper.setShown(true);
        searchHelper.setActive(true);
        mapController.setCategoryMode(categoryMode);
        showCatalog(true);

        if (categoryMode) {
            toolbarSearch.setCatalogMode(true);
        } else {
            toolbarSearch.setCatalogMode(false);
        }
    }

    /**
     * Shows the catalog
     */
    public void showCatalog(boolean value) {
        // Hides the map controls under an overlay while the catalog is open.
        firebaseUtil.logEvent("showCatalog", new Bundle());
        mapController.setOverlayVisible(true);
        hideMapControls();
        mapController.showCatalog(value);
    }

    /**
     * Sets the start point to my location
     */
    private void setMyLocationToFrom() {
        // Stops silently without location permission, and shows a toast when no fix has been
        // stored yet.
        Log.d("GetDirectionsActivity", "setMyLocationToFrom");
        if (!isLocationPermitted()) {
            return;
        }
        if (lastLocation != null) {
            startDirection.setMyPosition(true);
            // A position outside the map is replaced by the stored map center, which keeps the
            // start routable.
            if (!MapHelper.isPointInMap(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                startDirection.setLatitude(getCenterLatitude());
                startDirection.setLongitude(getCenterLongitude());
                Toast.makeText(this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
            } else {
                startDirection.setLatitude(lastLocation.getLatitude());
                startDirection.setLongitude(lastLocation.getLongitude());
            }
            // The name is the coordinates rounded to 4 places, and the point is saved with
            // myPosition set, so loadStartDirection resolves it again next time.
            final String name = String.format("%s, %s", roundToFloat(startDirection.getLatitude(), 4), roundToFloat(startDirection.getLongitude(), 4));
            Log.d("GetDirectionsActivity", "name = " + name);
            startDirection.setName(name);
            preferencesManager.saveSerializable("from_direction_saved" + appId, startDirection);
            directionFragment.setFromText(name);
            directionFragment.setFromButtonText(name);
        } else {
            sendEvent("routing", "start point", "my location not found");
            Toast.makeText(this, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the end point to my location
     */
    private void setMyLocationToTo() {
        // Same steps as setMyLocationToFrom, applied to the end point and its preference key.
        if (!isLocationPermitted()) {
            return;
        }
        if (lastLocation != null) {
            endDirection.setMyPosition(true);
            if (!MapHelper.isPointInMap(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                endDirection.setLatitude(getCenterLatitude());
                endDirection.setLongitude(getCenterLongitude());
                Toast.makeText(this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
            } else {
                endDirection.setLatitude(lastLocation.getLatitude());
                endDirection.setLongitude(lastLocation.getLongitude());
            }
            final String name = String.format("%s, %s", roundToFloat(endDirection.getLatitude(), 4), roundToFloat(endDirection.getLongitude(), 4));
            endDirection.setName(name);
            preferencesManager.saveSerializable("to_direction_saved" + appId, endDirection);
            directionFragment.setToText(name);
            directionFragment.setToButtonText(name);
        } else {
            sendEvent("routing", "end point", "my location not found");
            Toast.makeText(this, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setMyLocationPoint(boolean value) {
        // true picks the start point and false the end point, the same meaning as in
        // openFavoriteList.
        if (value) {
            setMyLocationToFrom();
        } else {
            setMyLocationToTo();
        }
    }

    @Override
    public void openFavoriteList(boolean value) {
        // Request code 464 marks a start pick and 741 an end pick, and onActivityResult tells them
        // apart by these codes.
        if (value) {
            sendEvent("routing", "start point", "favorite");
            startActivityForResult(new Intent(this, FavoriteListActivity.class), 464);
        } else {
            sendEvent("routing", "end point", "favorite");
            startActivityForResult(new Intent(this, FavoriteListActivity.class), 741);
        }
    }

    public double getCenterLatitude() {
        // Returns 0 when the preference is empty, and startRouting then counts the point as
        // missing.
        final String centerLatitudeString = preferencesManager.loadStringPreferences("latitude_center");
        Log.d("DirectionsActivity", "centerLatitudeString= " + centerLatitudeString);
        // An empty preference gives 0, which startRouting then treats as an unset point. A
        // non-numeric string makes Double.valueOf throw NumberFormatException.
        if (!centerLatitudeString.equals("")) {
            return Double.valueOf(centerLatitudeString);
        }
        return 0;
    }

    public double getCenterLongitude() {
        final String centerLongitudeString = preferencesManager.loadStringPreferences("longitude_center");
        Log.d("DirectionsActivity", "centerLongitudeString= " + centerLongitudeString);
        if (!centerLongitudeString.equals("")) {
            return Double.valueOf(centerLongitudeString);
        }
        return 0;
    }

    public void hideToolbar() {
        // Animates over 200 ms, and only when the toolbar is not already at its resting offset.
        if (layoutHolder.toolbar.getTranslationY() != 0) {
            layoutHolder.toolbar.animate().translationY(0).setDuration(200);
        }
    }

    /**
     * Applies a favorite picked as start or end point
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results with the two favorite request codes are used. data is read
        // without a null check.
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("GetDirectionsActivity", "onActivityResult");
        if (requestCode == 464 && resultCode == RESULT_OK) {
            // Missing extras default to 0, which startRouting later reports as an unset
            // point.
            final double latitude = data.getDoubleExtra("latitude", 0);
            final double longitude = data.getDoubleExtra("longitude", 0);
            // Opening the favorites list left this screen, so the directions fragment is opened
            // again to show the chosen point.
            setFromPoint(latitude, longitude, data.getStringExtra("name"));
            openDirectionFragment(false);
        }
        if (requestCode == 741 && resultCode == RESULT_OK) {
            final double latitude = data.getDoubleExtra("latitude", 0);
            final double longitude = data.getDoubleExtra("longitude", 0);
            setToPoint(latitude, longitude, data.getStringExtra("name"));
            openDirectionFragment(false);
        }
    }

    /**
     * A point chosen here is never "my position". Without a name it is labeled with its rounded
     * coordinates, then saved under the per-appId key.
     */
    public void setFromPoint(double latitude, double longitude, String name) {
        startDirection.setLatitude(latitude);
        startDirection.setLongitude(longitude);
        startDirection.setMyPosition(false);
        if (name == null || name.isEmpty()) {
            name = String.format("%s, %s", roundToFloat(startDirection.getLatitude(), 4), roundToFloat(startDirection.getLongitude(), 4));
        }
        startDirection.setName(name);
        setFromName(name);

        preferencesManager.saveSerializable("from_direction_saved" + appId, startDirection);
    }

    /**
     * Sets the end point
     */
    @Override
    public void setToPoint(double latitude, double longitude, String name) {
        // The end-point version of setFromPoint. Because a name is always present here, setToName
        // never falls back to coordinates.
        endDirection.setLatitude(latitude);
        endDirection.setLongitude(longitude);
        endDirection.setMyPosition(false);
        if (name == null || name.isEmpty()) {
            name = String.format("%s, %s", roundToFloat(endDirection.getLatitude(), 4), roundToFloat(endDirection.getLongitude(), 4));
        }
        endDirection.setName(name);
        setToName(name);

        preferencesManager.saveSerializable("to_direction_saved" + appId, endDirection);
    }

    @Override
    public void onRouteCleared() {

    }

    @Override
    public void setMenuHomeIcon() {

        // The menu icon is set only when the action bar exists and has a title.
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.getTitle() != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The circle button toggles: with the directions fragment already shown it hides the
     * fragment's drawer, otherwise it opens the fragment with history loading on.
     */
    private class CircleButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.open_gl_circle) {

                if (directionFragment.isAdded()) {
                    directionFragment.hideDrawer();
                } else {
                    openDirectionFragment(true);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The directions fragment is popped before saving (in onStop where the state is saved
        // after it), so it is not part of the saved back stack.
        if (directionFragment.isAdded()) {
            directionAdded = true;
            closeDirectionFragment();
        }
        outState.putBoolean("is_direction_added", directionAdded);

        // Both points are saved even when unset, and onCreate restores them only when present.
        outState.putSerializable("endDirection", endDirection);
        outState.putSerializable("startDirection", startDirection);

        // Points and distance are saved only for a non-empty route. onRestoreInstanceState redraws
        // from them, and onCreate shows their distance.
        if (routeLayer != null && routeLayer.getPoints().size() > 0) {
            ArrayList<MyGeoPoint> routePoints = toGeoPoints(routeLayer.getPoints());
            outState.putSerializable("route_points", routePoints);
            outState.putDouble("total_distance", totalDistance);
        }
        // Saved so that after a restore the navigator can still get the instructions through
        // getInstructions.
        if (instructions != null) {
            outState.putSerializable("instructionList", instructions);
        }
        // Called last, after the directions fragment has been popped, so the saved fragment state
        // does not contain it.
        super.onSaveInstanceState(outState);
    }

    /**
     * The restored route is drawn here, once the subclass has opened the map in onCreate.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Draws without centering, to keep the map position the superclass restored. With no saved
        // points drawRoute does nothing.
        drawRoute((ArrayList<MyGeoPoint>) savedInstanceState.getSerializable("route_points"), false);
    }

    /**
     * Turns a GraphHopper PointList into the list drawRoute and the bundle use. An empty list
     * gives null, which drawRoute ignores.
     */
    private ArrayList<MyGeoPoint> toGeoPoints(PointList points) {
        if (points == null || points.getSize() == 0) {
            return null;
        }

        ArrayList<MyGeoPoint> geoPoints = new ArrayList<>();
        for (int i = 0; i < points.getSize(); i++) {
            geoPoints.add(new MyGeoPoint(points.getLatitude(i), points.getLongitude(i)));
        }
        return geoPoints;
    }

    @Override
    public void onBackPressed() {
        // Back closes the directions fragment first. With the navigator shown it clears the route
        // and closes it, and only otherwise does the activity's default back run.
        if (directionFragment != null && directionFragment.isAdded()) {
            closeDirectionFragment();
        } else if (isNavigatorShown()) {
            deleteRoute(false);
            closeNavigatorFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Same conversion as the PointList overload, for the points of the drawn PathLayer that
     * onSaveInstanceState saves.
     */
    private ArrayList<MyGeoPoint> toGeoPoints(List<GeoPoint> points) {
        if (points == null || points.size() == 0) {
            return null;
        }

        ArrayList<MyGeoPoint> geoPoints = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            geoPoints.add(new MyGeoPoint(points.get(i).getLatitude(), points.get(i).getLongitude()));
        }
        return geoPoints;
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

    @Override
    public void onPause() {
        // Location updates stop while paused, so onLocationChanged does not run in the background.
        super.onPause();
        // Updates stop while paused; onResume registers again through registerLocationUpdates.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStop() {
        // Popped before the activity stops, with the flag set so onResume opens it again.
        if (directionFragment.isAdded()) {
            directionAdded = true;
            closeDirectionFragment();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again on every resume, which pairs with removeUpdates in onPause.
        registerLocationUpdates();
        if (directionAdded) {
            directionAdded = false;
            openDirectionFragment(false);
        }
        if (isNavigatorShown()) {
            // Sets the keep-screen-on flag again while the navigator is still on screen after a
            // pause.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void registerLocationUpdates() {
        // Returns unless at least one of fine or coarse location permission has been granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.debug("Test", "Return");
            return;
        }
        LogUtils.debug("Test", "lastLocation: " + lastLocation);
        // Without a fix yet, the last known GPS fix is used, then the network one.
        // updateMyLocation gets null when neither provider has a fix.
        if (lastLocation == null) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            LogUtils.debug("Test", "Last location from GPS: " + lastLocation);
            updateMyLocation(lastLocation);
        }
        if (lastLocation == null) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            LogUtils.debug("Test", "Last location from Network: " + lastLocation);
            updateMyLocation(lastLocation);
        }
        // Removing first keeps this listener from being registered twice. Only GPS and network
        // providers that are enabled get updates, at most every 1000 ms and every 5 m.
        locationManager.removeUpdates(this);
        final List<String> providers = locationManager.getProviders(true);
        for (final String p : providers) {
            if (LocationManager.GPS_PROVIDER.equals(p) || LocationManager.NETWORK_PROVIDER.equals(p)) {
                LogUtils.debug("Test", "requestLocationUpdates: " + p);
                locationManager.requestLocationUpdates(p, 1000, 5, this);
            }
        }
    }

    @Override
    public void speak(String name) {
        // QUEUE_FLUSH cuts off anything still being spoken. From API 21 the four-argument overload
        // is used, with no params and no utterance id.
        if (!ttsReady) {
            Log.e("GetDirectionsActivity", "TTS isn't init!");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(name, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            tts.speak(name, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the speech engine created in onCreate once the superclass has finished
        // destroying the activity.
        tts.shutdown();
    }
}
