/*
 * Robolectric tests for region binding: picking a region on a map, the strict border and region
 * checks, and the binder list of countries and cities. The region tests write a two-region
 * relations2.json into the app's files folder; the helper reads it by path, and the map activity
 * reads it from that folder. The map test drags the map, then taps its middle and expects the
 * region under the new centre to be saved as APP_ID and the start screen to be restarted. The list
 * tests run against the local content server, or against a closed port to trigger errors.
 */
package com.beldario.appid1467.binder_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.beldario.appid1467.Device;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.start.StartActivity;

import contentserver.ContentServer;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegionBinderTest {

    /** Bounds are lat 1/3 and lon 2/4, exclusive; the first match wins. */
    private static final String RELATIONS = "[{\"id\":\"21\",\"name\":\"North\",\"coordinate_1\":50,\"coordinate_2\":10,\"coordinate_3\":52,\"coordinate_4\":12},"
            + "{\"id\":\"22\",\"name\":\"South\",\"coordinate_1\":48,\"coordinate_2\":10,\"coordinate_3\":50,\"coordinate_4\":12}]";

    @Test
    public void dragMovesTheMapAndTapOnTheMiddleSelectsTheCurrentRegionAndRestartsWithIt() throws Exception {
        FileUtils.writeStringToFile(new File(Device.app().getFilesDir(), "relations2.json"), RELATIONS, "UTF-8");
        MyPreferencesManager preferences = new MyPreferencesManager(Device.app());
        // The saved centre, latitude 49 and longitude 11, places the map's opening view inside
        // South.
        preferences.saveStringPreferences("latitude_center", "49");
        preferences.saveStringPreferences("longitude_center", "11");
        RegionBindActivity activity = Robolectric.buildActivity(RegionBindActivity.class).setup().get();
        // The MapView is found by its place in the layout, as the first child of the content
        // view's first child, so a change in layout nesting breaks this cast.
        MapView mapView = (MapView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(11.0, mapView.map().getMapPosition().getLongitude(), 1e-6);

        float x = mapView.map().getWidth() / 2f;
        float y = mapView.map().getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // One down, three moves and an up at 50 ms steps drag the centre 200 px to the right in
        // total, which moves the view west.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 * i, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + 50 * i, y, 0));
        }
        // A second of fake time lets the map's gesture handling and animation settle before the
        // position is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(mapView.map().getMapPosition().getLongitude() < 10.9);
        // A drag alone must not pick a region or start anything.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time form a tap in the middle of the map.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("refresh_map", false));
        // The centre, still inside South after the drag, makes "22" the saved APP_ID, and the
        // restart carries refresh_map.
        assertEquals("22", new MyPreferencesManager(activity).loadStringPreferences("APP_ID"));
    }

    @Test
    public void bordersAndRegionsAreStrictAndAPointOutsideFindsNothing() throws Exception {
        MyPreferencesManager preferences = new MyPreferencesManager(Device.app());
        preferences.saveStringPreferences("map_border_left", "10");
        preferences.saveStringPreferences("map_border_right", "12");
        preferences.saveStringPreferences("map_border_bottom", "48");
        preferences.saveStringPreferences("map_border_top", "52");
        BinderHelper helper = new BinderHelper(preferences);
        // Borders are strict: 49, 11 lies inside, but 52, 11 sits on the top border and counts as
        // outside.
        assertTrue(helper.isInsideBorders(49, 11));
        assertFalse(helper.isInsideBorders(52, 11));

        File relations = new File(Device.app().getFilesDir(), "relations2.json");
        FileUtils.writeStringToFile(relations, RELATIONS, "UTF-8");
        // The listener writes the region name and id into this array, so a search with no match
        // leaves the id null.
        final String[] found = new String[2];
        helper.setListener((name, id) -> { found[0] = name; found[1] = id; });
        // Arguments run longitude then latitude: 11, 50 is on the North/South edge and finds
        // nothing, while 11, 51 finds North with id "21".
        helper.findRegionAt(11, 50, relations.getPath());
        assertEquals(null, found[1]);
        helper.findRegionAt(11, 51, relations.getPath());
        assertEquals("North", found[0]);
        assertEquals("21", found[1]);
    }

    @Test
    public void binderListShowsCountriesWithCitiesAndACityOpensItsStorePage() throws Exception {
        ContentServer server = Device.startContentServer();
        try {
            NewBindActivity activity = Robolectric.buildActivity(NewBindActivity.class).setup().get();
            // The list is built after a network load, so the test waits up to 10000 ms for
            // binderList to be set.
            Device.runUntil(() -> activity.binderList != null, 10000);
            ExpandableListView list = activity.binderList;
            assertEquals(2, list.getExpandableListAdapter().getGroupCount());
            assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));

            list.expandGroup(0);
            // With group 0 expanded, flat position 0 is that country and 1 and 2 are its two
            // cities, so position 2 opens the second city.
            list.performItemClick(null, 2, 0);
            Intent store = shadowOf(activity).getNextStartedActivity();
            // The referrer's three utm parameters are URL-encoded, so "=" shows as %3D and "&" as
            // %26.
            assertEquals("market://details?id=com.example.appid1467&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list",
                    store.getData().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void binderListErrorsShowTheirToast() throws Exception {
        // Port 9 on the local host takes no connection, so the list load fails with a network
        // error toast.
        Device.pointAppAt("http://127.0.0.1:9");
        Robolectric.buildActivity(NewBindActivity.class).setup();
        Device.runUntil(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());

        // The server holds no German list: its 404 page is no JSON.
        ContentServer server = Device.startContentServer();
        // The default locale is JVM-wide, so the finally block puts back Locale.US; otherwise
        // later tests would run in German.
        Locale.setDefault(Locale.GERMAN);
        try {
            // Resetting clears the first toast, so the wait below only ends on a new one.
            ShadowToast.reset();
            Robolectric.buildActivity(NewBindActivity.class).setup();
            Device.runUntil(() -> ShadowToast.getLatestToast() != null, 10000);
            assertEquals("Json error", ShadowToast.getTextOfLatestToast());
        } finally {
            Locale.setDefault(Locale.US);
            server.stop();
        }
    }
}
