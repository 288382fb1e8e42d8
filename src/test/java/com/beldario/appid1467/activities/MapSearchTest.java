/*
 * Drives the search screen of SearchGlActivity under Robolectric and checks where the hits show
 * up. The offline tests first write an offline map file and a SQLite database holding a markers
 * table and an FTS4 address table, then clear the network, start the activity with the offline-map
 * trigger and type a query. Results are read back from the results ListView, from the map's
 * ItemizedLayers and from the search history table. The online test skips the files, starts the
 * content server from Device, sets map borders and waits for the geocoder's asynchronous answer.
 * Every test sets up files and network state before start() builds the activity.
 */
package com.beldario.appid1467.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1467.Device;
import com.beldario.appid1467.R;
import com.beldario.appid1467.database.EasySearchHistoryTable;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.MyPreferencesManager;

import java.io.File;
import java.util.HashMap;

import contentserver.ContentServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {

    /**
     * Both fields are built per test instance from Robolectric's application, so setUp and the
     * tests write preferences into the same store the activity reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyPreferencesManager preferences = new MyPreferencesManager(app);

    @Before
    public void setUp() {
        // installMapAndDatabase writes the map file under a folder named after the same "city"
        // stem.
        preferences.saveStringPreferences("offline_map_name", "city.zip");
        // Makes storage permission checks come back granted, so no runtime permission request
        // stands between start() and the search.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The offline map and a points database with two points and an address. */
    private void installMapAndDatabase() throws Exception {
        // The path is joined by plain string concatenation, so it relies on the folder string from
        // Helper ending in a separator.
        MapFiles.write(new File(new Helper(app).getMobotexFolder() + "city-gh/city.map"));
        File file = app.getDatabasePath("main_1467.sqlite");
        // The databases directory may not exist before any database has been opened, and
        // openOrCreateDatabase needs the parent folder in place.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Only name, latitude, longitude and server_id are filled below; the other columns stay
        // null.
        db.execSQL("CREATE TABLE markers (id INTEGER PRIMARY KEY, name TEXT, latitude FLOAT, longitude FLOAT, "
                + "server_id INTEGER, map_id INTEGER, ratingPlus INTEGER, lang TEXT, icon_url TEXT)");
        // For the query "bridge", 'Old Bridge' matches and 'Town Hall' does not, so exactly one
        // marker row is a hit.
        db.execSQL("INSERT INTO markers (name, latitude, longitude, server_id) VALUES ('Old Bridge', 52.51, 13.41, 101), "
                + "('Town Hall', 52.515, 13.405, 102)");
        // FTS4 table for full-text address matching; 'Bridge Street 5' is the second hit for
        // "bridge".
        db.execSQL("CREATE VIRTUAL TABLE addr_search_virtual USING fts4 (address, latitude, longitude)");
        db.execSQL("INSERT INTO addr_search_virtual VALUES ('Bridge Street 5', 52.505, 13.415)");
        // The handle is closed before the activity opens the same file.
        db.close();
    }

    private static void setOffline() {
        // With no active network info the connectivity manager reports no connection, so the
        // search has only the local database to work from.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    private static SearchGlActivity start() {
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SearchGlActivity.class).putExtra("map_trigger", "offline_map")).setup().get();
        // Runs the tasks posted to the main looper during setup before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Types the query into the toolbar's field and taps the search action. */
    private static void search(SearchGlActivity activity, String query) {
        ((EditText) activity.findViewById(R.id.toolbar_search_text)).setText(query);
        // Goes through the activity's menu-item handling, unlike the keyboard search action used
        // in the online test.
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
    }

    private static ListView results(SearchGlActivity activity) {
        return activity.findViewById(R.id.open_gl_results_container);
    }

    @Test
    public void aQueryFindsThePointsAndAddressesOfTheDatabaseOnTheListAndTheMap() throws Exception {
        installMapAndDatabase();
        setOffline();
        SearchGlActivity activity = start();

        // Expected trace: 'Old Bridge' from markers, 'Bridge Street 5' from the address table,
        // 'Town Hall' dropped, giving two rows with the marker first.
        search(activity, "bridge");

        ListView list = results(activity);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Old Bridge", list.getAdapter().getItem(0));
        assertEquals("Bridge Street 5", list.getAdapter().getItem(1));
        // Item counts are summed over every ItemizedLayer, so the check holds whether points and
        // addresses share one layer or sit in separate ones.
        int points = 0;
        for (Layer layer : activity.mapView.layers()) {
            if (layer instanceof ItemizedLayer) {
                points += ((ItemizedLayer) layer).size();
            }
        }
        assertEquals(2, points);
    }

    @Test
    public void aTappedHitOpensItsInfoWindowAndGoesIntoTheHistory() throws Exception {
        installMapAndDatabase();
        setOffline();
        SearchGlActivity activity = start();
        // A two-word prefix query that still matches only 'Old Bridge', so row 0 is that marker.
        search(activity, "old bri");

        ListView list = results(activity);
        list.performItemClick(null, 0, 0);

        assertTrue(activity.isInfoWindowOpen());
        EasySearchHistoryTable history = new EasySearchHistoryTable(app);
        SparseArray<HashMap<String, String>> rows = history.select(history.ALL_COLUMNS);
        // The history database is closed before the asserts, so a failing assert does not leave it
        // open.
        history.closeDatabase();
        assertEquals(1, rows.size());
        assertEquals("Old Bridge", rows.get(0).get("name"));
        // server_id comes back as the string "101", since select returns every value in a string
        // map.
        assertEquals("101", rows.get(0).get("server_id"));
    }

    @Test
    public void anAddressQueryOnlineListsTheGeocodersHitsInsideTheMap() throws Exception {
        ContentServer server = Device.startContentServer();
        // Borders as longitudes (left, right) and latitudes (bottom, top), the box within which
        // the geocoder's hit is expected to be listed.
        preferences.saveStringPreferences("map_border_left", "11.36");
        preferences.saveStringPreferences("map_border_right", "11.72");
        preferences.saveStringPreferences("map_border_bottom", "48.06");
        preferences.saveStringPreferences("map_border_top", "48.25");
        try {
            SearchGlActivity activity = start();
            EditText field = activity.findViewById(R.id.toolbar_search_text);
            field.setText("marienplatz");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

            final ListView list = results(activity);
            // The adapter can still be null before the answer arrives, hence the null check; the
            // wait is bounded at 10000.
            assertTrue(Device.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("Marienplatz 1, 80331 München, Germany", list.getAdapter().getItem(0));
            assertEquals(View.GONE, activity.findViewById(R.id.open_gl_no_search_result).getVisibility());
        } finally {
            // Stops the server even when an assertion fails, so it is not left running for later
            // tests.
            server.stop();
        }
    }

    @Test
    public void aQueryWithoutHitsOrAnEmptyQueryShowsTheNoResultText() throws Exception {
        installMapAndDatabase();
        setOffline();
        SearchGlActivity activity = start();

        // Both the query with no match anywhere ("cathedral") and the empty query run on the same
        // activity, so the second pass also checks the state after an earlier empty result.
        for (String query : new String[]{"cathedral", ""}) {
            search(activity, query);

            View noResult = activity.findViewById(R.id.open_gl_no_search_result);
            assertEquals(View.VISIBLE, noResult.getVisibility());
            assertEquals("Nothing found", ((TextView) noResult).getText().toString());
            assertEquals(View.GONE, results(activity).getVisibility());
        }
    }
}
