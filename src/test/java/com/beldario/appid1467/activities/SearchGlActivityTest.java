/*
 * Robolectric tests for the map screen, each built through start() from the offline-map start
 * intent and usually with a map file installed first. The tests check that the file opens with its
 * bounds, size and view wiring in place, and that the download toolbar appears when there is no
 * file. They also cover centring on a linked point, the zoom buttons, and the rating prompt and
 * one-off pop-up, which are shown after a delay and driven by stored preferences. The last test
 * checks the back-button order when an info window is open.
 */
package com.beldario.appid1467.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.beldario.appid1467.Device;
import com.beldario.appid1467.R;
import com.beldario.appid1467.fragment.SetMarkFragment;
import com.beldario.appid1467.fragment.SinglePopUpFragment;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.MyPreferencesManager;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchGlActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MyPreferencesManager preferences = new MyPreferencesManager(app);

    @Before
    public void setUp() {
        // The saved map name and the granted storage permission come first, before any activity is
        // built, because the screen reads both when it starts.
        preferences.saveStringPreferences("offline_map_name", "city.zip");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Writes a map file with the MapFiles test content under the "city-gh" folder, matching the
     * "city" map name saved in setUp. If the path did not match, the opening tests would find no
     * map and land in the download-toolbar case.
     */
    private File installMap() throws Exception {
        File map = new File(new Helper(app).getMobotexFolder() + "city-gh/city.map");
        MapFiles.write(map);
        return map;
    }

    /** The start flow's intent: the offline map, new user. */
    private Intent startIntent() {
        // Both extras mark a start from the start flow with the offline map; tests add location
        // extras to this same intent.
        return new Intent(app, SearchGlActivity.class)
                .putExtra("map_trigger", "offline_map")
                .putExtra("is_new_from_start", true);
    }

    private SearchGlActivity start(Intent intent) {
        // setup() runs the activity through create, start, resume and visible before returning.
        ActivityController<SearchGlActivity> controller = Robolectric.buildActivity(SearchGlActivity.class, intent).setup();
        // Idling the main looper runs work the activity posted during startup, so assertions see
        // the finished state.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void opensTheOfflineMapFileWithVtm() throws Exception {
        File map = installMap();
        SearchGlActivity activity = start(startIntent());

        // With the file present the controller reports ready, and its tile source's map info
        // carries the bounds and the byte size read from the file.
        assertTrue(activity.mapController.isReady());
        BoundingBox area = activity.mapController.getTileSource().getMapInfo().boundingBox;
        assertEquals(MapFiles.MIN_LAT, area.getMinLatitude(), 1e-6);
        assertEquals(MapFiles.MAX_LON, area.getMaxLongitude(), 1e-6);
        assertEquals(map.length(), activity.mapController.getTileSource().getMapInfo().fileSize);
        // The controller's map must be the same view the activity holds, and the container must
        // hold exactly that one child.
        assertEquals(activity.mapController.getMap(), activity.mapView);
        assertEquals(1, activity.layoutHolder.mapContainer.getChildCount());
        // When the map is ready the download toolbar is hidden; the next test checks the opposite
        // case.
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_download_toolbar).getVisibility());
    }

    @Test
    public void withoutTheMapFileTheDownloadToolbarShows() {
        SearchGlActivity activity = start(startIntent());

        // No installMap() call here, so there is no file to open and the controller stays not
        // ready.
        assertFalse(activity.mapController.isReady());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_gl_download_toolbar).getVisibility());
    }

    @Test
    public void aLinkedPointCentresTheMapAndShowsItsLabel() throws Exception {
        installMap();
        // The latitude, longitude, zoom and label extras are expected to set the map position
        // exactly, to 1e-4 degrees, and to show the label as a toast.
        SearchGlActivity activity = start(startIntent()
                .putExtra("latitude", 52.51).putExtra("longitude", 13.41)
                .putExtra("zoom", 17).putExtra("label", "Old bridge"));

        MapPosition position = activity.mapView.getMapPosition();
        assertEquals(52.51, position.getLatitude(), 1e-4);
        assertEquals(13.41, position.getLongitude(), 1e-4);
        assertEquals(17, position.getZoomLevel());
        assertEquals("Old bridge", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zoomButtonsChangeTheZoom() throws Exception {
        installMap();
        SearchGlActivity activity = start(startIntent());
        // The starting zoom is read back instead of assumed, so the test works with whatever
        // default the activity picks.
        int zoom = activity.mapView.getMapPosition().getZoomLevel();

        activity.findViewById(R.id.open_gl_plus).performClick();
        assertEquals(zoom + 1, activity.mapView.getMapPosition().getZoomLevel());
        // One plus click and then two minus clicks leave the zoom one step under the start, for
        // example 12 to 13 to 11.
        activity.findViewById(R.id.open_gl_minus).performClick();
        activity.findViewById(R.id.open_gl_minus).performClick();
        assertEquals(zoom - 1, activity.mapView.getMapPosition().getZoomLevel());
    }

    @Test
    public void theSeventhStartAsksForAMarkAndFiveOpensTheStore() throws Exception {
        installMap();
        // With the counter stored at 6, this start counts as the seventh, which is expected to
        // trigger the rating prompt.
        preferences.saveIntPreferences("sub_activity_counter", 6);
        SearchGlActivity activity = start(startIntent());
        // The prompt appears after a delay, so the looper is advanced 500 ms of fake time before
        // looking for the fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        SetMarkFragment prompt = Device.findFragment(activity, SetMarkFragment.class);
        assertNotNull(prompt);
        prompt.getView().findViewById(R.id.set_mark_5).performClick();

        // Tapping the fifth mark should start a VIEW intent for this package's store page and
        // store 1 under is_need_ask_rate_app.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertEquals(1, preferences.loadIntPreferences("is_need_ask_rate_app"));
    }

    @Test
    public void otherStartsShowTheOneOffPopUpUntilItIsTurnedOff() throws Exception {
        installMap();
        // The counter is left at its default, so this start shows the one-off pop-up instead of
        // the rating prompt.
        SearchGlActivity activity = start(startIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        SinglePopUpFragment popUp = Device.findFragment(activity, SinglePopUpFragment.class);
        assertNotNull(popUp);
        // "Don't show" must be tapped before close so that the choice is saved; after idling, the
        // fragment is gone.
        popUp.getView().findViewById(R.id.single_pop_up_dont_show).performClick();
        popUp.getView().findViewById(R.id.single_pop_up_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popUp.isAdded());

        // A second start in the same test reads the saved choice, so no pop-up is found even after
        // the same 500 ms delay.
        activity = start(startIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(Device.findFragment(activity, SinglePopUpFragment.class));
    }

    @Test
    public void backClosesAnOpenInfoWindowFirst() throws Exception {
        installMap();
        SearchGlActivity activity = start(startIntent());
        HashMap<String, String> point = new HashMap<>();
        point.put("server_id", "7");
        point.put("name", "Old bridge");
        point.put("latitude", "52.51");
        point.put("longitude", "13.41");

        // The map holds point data as strings keyed by column name, so the marker is given as a
        // map of strings.
        activity.openMarkerFromMap(point);
        assertTrue(activity.isInfoWindowOpen());

        // The first back press only closes the open info window and leaves the activity running.
        activity.onBackPressed();
        assertFalse(activity.isInfoWindowOpen());
        assertFalse(activity.isFinishing());

        // With no window open, the next back press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
