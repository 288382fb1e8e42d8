/*
 * Runs offline routing end to end on SearchGlActivity over the test town's graph. setUp prepares
 * Device, names the offline map, stores a border box and a map centre at RIVER_GARDEN, writes the
 * map file and builds the "city" graph in the app's folder. start() keeps its ActivityController
 * in a field, so lifecycle and recreation tests can drive the same activity later. route() opens
 * the directions panel, sets the points, picks a vehicle and generates, and the tests then wait on
 * Device.runUntil until a PathLayer with points appears. Small helpers read back the shown
 * distance, the drawn path and the keep-screen-on window flag.
 */
package com.beldario.appid1467.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.beldario.appid1467.Device;
import com.beldario.appid1467.R;
import com.beldario.appid1467.TestGraph;
import com.beldario.appid1467.fragment.DirectionsFragment;
import com.beldario.appid1467.fragment.NavigatorFragment;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Prefs;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Offline routing on the map screen over the test town's graph, the map's borders around it. Unless
 * a test says otherwise the full-version offer does not apply (no default language is known and
 * the app is not a paid one), so PremiumChecker lets routing run without counting tries.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MyPreferencesManager preferences = new MyPreferencesManager(app);
    /**
     * Null until start() runs; recreate() and the lifecycle calls replace the activity it returns.
     */
    private ActivityController<SearchGlActivity> controller;

    @Before
    public void setUp() throws Exception {
        Device.prepare();
        preferences.saveStringPreferences("offline_map_name", "city.zip");
        // Box of longitudes 13.39 to 13.42 and latitudes 52.50 to 52.53; a target at 52.60, 13.50
        // lies above the top and right of the right edge.
        preferences.saveStringPreferences("map_border_left", "13.39");
        preferences.saveStringPreferences("map_border_right", "13.42");
        preferences.saveStringPreferences("map_border_bottom", "52.50");
        preferences.saveStringPreferences("map_border_top", "52.53");
        // The centre is RIVER_GARDEN, so a route whose target falls outside the box ends at
        // RIVER_GARDEN.
        preferences.saveStringPreferences("latitude_center", String.valueOf(TestGraph.RIVER_GARDEN[0]));
        preferences.saveStringPreferences("longitude_center", String.valueOf(TestGraph.RIVER_GARDEN[1]));
        File folder = new File(new Helper(app).getMobotexFolder());
        MapFiles.write(new File(folder, "city-gh/city.map"));
        // Builds the routing graph for "city" next to the map written under city-gh.
        TestGraph.build(folder, "city");
    }

    private SearchGlActivity start() {
        controller = Robolectric.buildActivity(SearchGlActivity.class,
                new Intent(app, SearchGlActivity.class).putExtra("map_trigger", "offline_map")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Opens the directions panel with the two points (as favourites give them) and generates. */
    private void route(SearchGlActivity activity, double[] from, double[] to, int vehicleIcon) {
        activity.findViewById(R.id.open_gl_circle).performClick();
        // Idling commits the fragment transaction, so findFragment below finds the panel.
        shadowOf(Looper.getMainLooper()).idle();
        DirectionsFragment fragment = Device.findFragment(activity, DirectionsFragment.class);
        // A null start keeps whatever start point the panel already holds, as in the second route
        // of the foot and car test.
        if (from != null) {
            activity.setFromPoint(from[0], from[1], "From");
        }
        activity.setToPoint(to[0], to[1], "To");
        // The vehicle button sets the travel mode before generating.
        fragment.getView().findViewById(vehicleIcon).performClick();
        generate(fragment);
    }

    /** Generates; the panel slides away (250 ms) long before the graph has loaded. */
    private static void generate(DirectionsFragment fragment) {
        fragment.getView().findViewById(R.id.get_directions_drawer_generate).performClick();
        // One second of looper time moves well past the 250 ms slide; the graph load is awaited
        // afterwards by runUntil.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String distance(SearchGlActivity activity) {
        return ((TextView) activity.findViewById(R.id.map_routing_size)).getText().toString();
    }

    private static PathLayer path(SearchGlActivity activity) {
        for (Layer layer : activity.mapView.layers()) {
            // A PathLayer with no points counts as no route, so after a delete this returns null.
            if (layer instanceof PathLayer && !((PathLayer) layer).getPoints().isEmpty()) {
                return (PathLayer) layer;
            }
        }
        return null;
    }

    private static boolean keepsScreenOn(SearchGlActivity activity) {
        // Tests the FLAG_KEEP_SCREEN_ON bit of the window's layout flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** A GPS fix on Main Street, 10 m accurate. */
    private static Location fix(double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Only the longitude varies; the latitude is always Main Street's west end.
        location.setLatitude(TestGraph.MAIN_WEST[0]);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private SearchGlActivity routed() {
        SearchGlActivity activity = start();
        route(activity, TestGraph.PARK_GARDEN, TestGraph.RIVER_GARDEN, R.id.get_directions_drawer_car);
        // Graph loading and routing run asynchronously; the wait is bounded at 20000.
        assertTrue(Device.runUntil(() -> path(activity) != null, 20000));
        return activity;
    }

    @Test
    public void aRouteIsDrawnWithItsDistanceAndKeepsTheScreenOn() {
        SearchGlActivity activity = routed();

        // 0.87 km is the car route from PARK_GARDEN to RIVER_GARDEN.
        assertEquals("0.87 km", distance(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_routing_info).getVisibility());
        assertTrue(keepsScreenOn(activity));
    }

    @Test
    public void footAndCarGiveTheirOwnRoutes() {
        // Miles make both distances read in mi; the car figure 0.54 mi matches routed()'s 0.87 km,
        // since 0.87 / 1.609 ≈ 0.54.
        Prefs.setMiles(true);
        SearchGlActivity activity = start();
        route(activity, TestGraph.PARK_GARDEN, TestGraph.RIVER_GARDEN, R.id.get_directions_drawer_walk);
        assertTrue(Device.runUntil(() -> path(activity) != null, 20000));
        assertEquals("0.13 mi", distance(activity));
        int footPoints = path(activity).getPoints().size();

        route(activity, null, TestGraph.RIVER_GARDEN, R.id.get_directions_drawer_car);
        // path() is already non-null from the foot route, so the wait keys on the new distance
        // text instead.
        assertTrue(Device.runUntil(() -> distance(activity).equals("0.54 mi"), 20000));
        // Different point counts show the car route took other roads.
        assertNotEquals(footPoints, path(activity).getPoints().size());
        // The second route takes the first one's place on the map
        assertEquals(1, activity.mapView.layers().stream().filter(layer -> layer instanceof PathLayer).count());
    }

    @Test
    public void aPointOutsideTheMapRoutesFromTheCentre() {
        SearchGlActivity activity = start();
        // The target lies outside the border box, so a toast says so and the route runs to
        // RIVER_GARDEN, the map centre.
        route(activity, TestGraph.PARK_GARDEN, new double[]{52.60, 13.50}, R.id.get_directions_drawer_car);
        assertTrue(Device.runUntil(() -> path(activity) != null, 20000));

        assertEquals(app.getString(R.string.location_outside_the_map), ShadowToast.getTextOfLatestToast());
        // Same 0.87 km as routed(), since the route runs between the same two points.
        assertEquals("0.87 km", distance(activity));
        GeoPoint end = path(activity).getPoints().get(path(activity).getPoints().size() - 1);
        // Tolerance 1e-4 degrees on each coordinate of the path's last point.
        assertEquals(TestGraph.RIVER_GARDEN[0], end.getLatitude(), 1e-4);
        assertEquals(TestGraph.RIVER_GARDEN[1], end.getLongitude(), 1e-4);
    }

    @Test
    public void onTheRouteWithTurnPromptsTheNavigatorShowsAndSpeaksTheNextTurn() {
        // Turn prompts make the generated route open the navigator instead of only drawing the
        // route.
        Prefs.setTurnEnabled(true);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The last known fix is where "my location" starts the route.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(TestGraph.MAIN_WEST[1]));
        SearchGlActivity activity = start();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
        activity.findViewById(R.id.open_gl_circle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.setMyLocationPoint(true); // the picker's "my location" for the start
        activity.setToPoint(TestGraph.PARK_GARDEN[0], TestGraph.PARK_GARDEN[1], "Park garden");
        generate(Device.findFragment(activity, DirectionsFragment.class));

        // The navigator fragment appears only once the route is ready, so its arrival is awaited.
        assertTrue(Device.runUntil(() -> Device.findFragment(activity, NavigatorFragment.class) != null, 20000));
        assertTrue(keepsScreenOn(activity));
        View navigator = Device.findFragment(activity, NavigatorFragment.class).getView();
        // The go button starts guidance, after which new fixes produce hints.
        navigator.findViewById(R.id.navigator_go).performClick();

        // On Main Street, 30 m before the corner of Park Lane.
        shadowOf(locations).simulateLocation(fix(TestGraph.PARK_CORNER[1] - 0.00044));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("turn left onto Park Lane", ((TextView) navigator.findViewById(R.id.navigator_next_hint_text)).getText().toString());
        assertEquals("30 m", ((TextView) navigator.findViewById(R.id.navigator_next_hint_dist)).getText().toString());
        // The spoken prompt uses the same text as the on-screen hint.
        assertEquals("turn left onto Park Lane", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void whileTheOfferAppliesARouteUsesATryAndAfterTheLastThePanelStaysShut() {
        // Device language English, the app's default German, a paid app: the offer applies.
        preferences.saveStringPreferences("default_lang", "de");
        preferences.saveStringPreferences("is_app_paid", "1");
        // With 4 tries used, this route uses the fifth and last: the toast reads 0 left and the
        // counter reaches 5.
        preferences.saveIntPreferences("offline_map_show_calculate_counter", 4);
        SearchGlActivity activity = start();

        route(activity, TestGraph.PARK_GARDEN, TestGraph.RIVER_GARDEN, R.id.get_directions_drawer_car);
        assertEquals("You have 0 tries left", ShadowToast.getTextOfLatestToast());
        assertEquals(5, preferences.loadIntPreferences("offline_map_show_calculate_counter"));
        // The last try still produces a route.
        assertTrue(Device.runUntil(() -> path(activity) != null, 20000));

        activity.findViewById(R.id.open_gl_circle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no tries left the panel is not opened and the offer dialog explains why.
        assertNull(Device.findFragment(activity, DirectionsFragment.class));
        TextView offer = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.buy_premium_to_trace_route_offline), offer.getText().toString());
    }

    @Test
    public void theCatalogOptionOfThePickerKeepsTheMapControlsHidden() {
        SearchGlActivity activity = start();
        activity.findViewById(R.id.open_gl_circle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DirectionsFragment fragment = Device.findFragment(activity, DirectionsFragment.class);
        RecyclerView options = fragment.getView().findViewById(R.id.get_directions_drawer_rv);
        // Shows the point picker's options in the panel's RecyclerView.
        fragment.showPicker(false);
        View row = options.getChildAt(2);
        long time = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point inside the third row (index 2) make a tap
        // on it.
        options.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, row.getLeft() + 5, row.getTop() + 5, 0));
        options.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, row.getLeft() + 5, row.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(Device.findFragment(activity, DirectionsFragment.class));
        // Choosing that option closes the panel and keeps the big map buttons hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_big_circles).getVisibility());
    }

    @Test
    public void theRouteSurvivesRecreation() {
        SearchGlActivity activity = routed();
        int points = path(activity).getPoints().size();

        // Recreation builds a new activity; the path, its point count and the distance must be
        // restored into it.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        SearchGlActivity recreated = controller.get();

        assertNotNull(path(recreated));
        assertEquals(points, path(recreated).getPoints().size());
        assertEquals("0.87 km", distance(recreated));
    }

    private static String points(SearchGlActivity activity) {
        // Reads both point labels from the open panel as "from - to".
        View panel = Device.findFragment(activity, DirectionsFragment.class).getView();
        return ((TextView) panel.findViewById(R.id.get_directions_drawer_from)).getText() + " - "
                + ((TextView) panel.findViewById(R.id.get_directions_drawer_to)).getText();
    }

    @Test
    public void theOpenPanelKeepsItsPointsOverHomeAndRecreation() {
        SearchGlActivity activity = start();
        activity.findViewById(R.id.open_gl_circle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.setFromPoint(TestGraph.PARK_GARDEN[0], TestGraph.PARK_GARDEN[1], "From");
        activity.setToPoint(TestGraph.RIVER_GARDEN[0], TestGraph.RIVER_GARDEN[1], "To");

        // Home and back: the state is saved after onStop, as from API 28.
        controller.pause().stop().saveInstanceState(new Bundle()).restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("From - To", points(controller.get()));

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("From - To", points(controller.get()));
    }

    @Test
    public void deleteClearsTheRoute() {
        SearchGlActivity activity = routed();

        // Tapping the routing info bar deletes the route.
        activity.findViewById(R.id.map_routing_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(path(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.map_routing_info).getVisibility());
        // Deleting the route also clears the keep-screen-on flag set when it was drawn.
        assertFalse(keepsScreenOn(activity));
    }
}
