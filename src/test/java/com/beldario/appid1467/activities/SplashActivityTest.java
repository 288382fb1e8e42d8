/*
 * Robolectric tests for the splash screen's routing. Each test launches it with a MAIN intent or a
 * VIEW link, waits up to ten seconds for it to finish, and checks the next activity it started.
 * setUp starts a local content server and saves the asset menu before each test, and tearDown
 * stops the server. A geo link inside the map borders opens the map screen at the link's point,
 * one outside opens the store, and a plain first launch goes to the start screen and starts the
 * config service.
 */
package com.beldario.appid1467.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.beldario.appid1467.Device;
import com.beldario.appid1467.expansion.OfflineMapHelper;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.services.ConfigService;
import com.beldario.appid1467.start.JsonMenuLoader;
import com.beldario.appid1467.start.StartActivity;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import contentserver.ContentServer;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final MyPreferencesManager preferences = new MyPreferencesManager(Device.app());
    private ContentServer server;

    @Before
    public void setUp() throws IOException {
        // The content server has to be running before any activity starts, since downloads such as
        // the database copy below read from it.
        server = Device.startContentServer();
        JsonMenuLoader menu = new JsonMenuLoader(Device.app(), preferences, "1467");
        // The menu from the assets is saved as if it had been fetched, so the splash finds a
        // stored menu.
        menu.saveJson(menu.loadFromAssets());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the app (by the link, when given) and returns the screen it goes on to. */
    private Intent launch(String link) {
        // A null link gives a plain MAIN launch; otherwise the parsed link is sent as a VIEW
        // intent.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // The splash works in the background, so the test polls isFinishing for up to 10000 ms and
        // fails if it never finishes.
        assertTrue(Device.runUntil(splash::isFinishing, 10000));
        return shadowOf(Device.app()).getNextStartedActivity();
    }

    @Test
    public void linkInsideTheBordersOpensTheInstalledMapAtItsPointZoomAndLabel() throws IOException {
        // Together with the map files and the database copied below, this preference makes the map
        // count as installed.
        preferences.saveStringPreferences("sqlite_hash_1467", "c0a8e1467a01");
        File mapFolder = new File(new Helper(Device.app()).getMobotexFolder(), "city-gh");
        FileUtils.writeStringToFile(new File(mapFolder, "city.map"), "map", "UTF-8");
        FileUtils.writeStringToFile(new File(mapFolder, "properties"), "graph", "UTF-8");
        // The anonymous subclass exists only to get the database path; its updateZipStatus does
        // nothing.
        String dbPath = new OfflineMapHelper(Device.app(), "1467", preferences) {
            @Override
            public void updateZipStatus(String status) {
            }
        }.getObbDBPath();
        FileUtils.copyURLToFile(new URL(server.getAddress() + "/files/sqlite/1467/main.sqlite"), new File(dbPath));

        // The q= part, not the leading geo point, is expected to supply the place: 48.15, 11.57
        // with the label from the parentheses, and z=15 gives the zoom.
        Intent map = launch("geo:48.14,11.58?q=48.15,11.57(Marienplatz)&z=15");

        assertEquals(SearchGlActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(48.15, map.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(11.57, map.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals(15, map.getIntExtra("zoom", 0));
        assertEquals("Marienplatz", map.getStringExtra("label"));
    }

    @Test
    public void linkOutsideTheBordersOpensTheStore() {
        // 52.52, 13.40 is expected to lie outside the borders of the saved menu, so the store is
        // opened instead of a map.
        Intent store = launch("geo:52.52,13.40");

        assertEquals("market", store.getData().getScheme());
        assertEquals("com.example.appid1467", store.getData().getQueryParameter("id"));
    }

    @Test
    public void firstLaunchWithoutLinkOpensTheStartScreenAndFetchesTheConfig() {
        Intent start = launch(null);

        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        // A first launch is expected both to flag the start screen with is_need_easymap_activity
        // and to start ConfigService.
        assertTrue(start.getBooleanExtra("is_need_easymap_activity", false));
        assertEquals(ConfigService.class.getName(),
                shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
    }
}
