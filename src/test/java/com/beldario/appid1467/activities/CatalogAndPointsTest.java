/*
 * Tests SearchGlActivity in offline map mode against a written map file and a hand-built points
 * database. It covers the catalog fragment (roots, their maps and the history), a point's info
 * window with its photo and description pages, and choosing a point as the directions' end. It
 * also covers user points added from the current position, renamed in EditPointActivity and
 * returned by the favourites list. setUp writes the preferences, the map and the database before
 * building the activity, which reads them while it starts. Tests act on the UI and then idle the
 * main looper so posted work runs before they assert.
 */
package com.beldario.appid1467.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.beldario.appid1467.Device;
import com.beldario.appid1467.R;
import com.beldario.appid1467.database.EasySearchHistoryTable;
import com.beldario.appid1467.database.UserTable;
import com.beldario.appid1467.fragment.DirectionsFragment;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.map_module.FavoriteListActivity;
import com.beldario.appid1467.objects.Direction;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The catalog over the map screen, the info window of a point, user points and favourites. */
@RunWith(RobolectricTestRunner.class)
public class CatalogAndPointsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SearchGlActivity activity;

    @Before
    public void setUp() throws Exception {
        // The map name preference and the map written into city-gh must agree, so the screen finds
        // an installed map.
        new MyPreferencesManager(app).saveStringPreferences("offline_map_name", "city.zip");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        MapFiles.write(new File(new Helper(app).getMobotexFolder() + "city-gh/city.map"));
        writePointsDatabase();
        // The offline_map trigger extra is the same one DownloadMapActivityTest uses to open the
        // map screen.
        activity = Robolectric.buildActivity(SearchGlActivity.class,
                new Intent(app, SearchGlActivity.class).putExtra("map_trigger", "offline_map")).setup().get();
        // Runs the work the activity posted while starting, so every test begins on a settled
        // screen.
        idle();
    }

    /** The points database of the app: two catalog roots with their maps, a point and its photo's author. */
    private void writePointsDatabase() {
        // The activity reads this database file, so the tables below need exactly these names and
        // columns.
        File file = app.getDatabasePath("main_1467.sqlite");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE map_list_first (map_id INTEGER, map_name_en TEXT)");
        // The roots are inserted out of name order (Parks, id 2, first); the test that expects
        // Museums in row 0 therefore shows the catalog sorts by name, not by insertion order.
        db.execSQL("INSERT INTO map_list_first VALUES (2, 'Parks'), (1, 'Museums')");
        db.execSQL("CREATE TABLE map_list (map_id INTEGER, map_id_first INTEGER, map_name_en TEXT)");
        // map_id_first ties each map to its root: Museums (1) gets 11 and 12, and Parks (2) gets
        // 21. History museums is inserted before Art museums, yet it is expected second.
        db.execSQL("INSERT INTO map_list VALUES (12, 1, 'History museums'), (11, 1, 'Art museums'), (21, 2, 'City parks')");
        db.execSQL("CREATE TABLE markers (name TEXT, latitude FLOAT, longitude FLOAT, server_id INTEGER, map_id INTEGER, "
                + "ratingPlus INTEGER, lang TEXT, icon_url TEXT, address TEXT, description TEXT, gallery_author TEXT)");
        // Old Bridge belongs to map 12 (History museums). Its server_id 100 matches the history
        // rows and the photo file the tests add, and gallery_author '5' matches the author row.
        db.execSQL("INSERT INTO markers VALUES ('Old Bridge', 52.51, 13.41, 100, 12, 0, 'en', '', 'River Street 1', "
                + "'A stone bridge.', '5')");
        // A full-text table of addresses, which the toolbar search for "bridge" finds as Bridge
        // Street 5.
        db.execSQL("CREATE VIRTUAL TABLE addr_search_virtual USING fts4 (address, latitude, longitude)");
        db.execSQL("INSERT INTO addr_search_virtual VALUES ('Bridge Street 5', 52.505, 13.415)");
        db.execSQL("CREATE TABLE author (authorId TEXT, author TEXT, authorUrl TEXT, license TEXT)");
        db.execSQL("INSERT INTO author VALUES ('5', 'Ann', 'https://photos.example/5', 'CC BY-SA 3.0')");
        db.close();
    }

    private static void idle() {
        // idle() runs only what is already due on the main looper and does not move its clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The directions' third option, as its picker does it: for the start the catalog's categories,
     * for the end the history.
     */
    private void openCatalog(boolean forTheStart) {
        // The same forTheStart goes to showPicker and openCatalog, and the sheet closes only after
        // the catalog is open, in the order the picker itself uses.
        activity.openDirectionFragment(true);
        idle();
        DirectionsFragment directions = Device.findFragment(activity, DirectionsFragment.class);
        directions.showPicker(forTheStart);
        activity.openCatalog(forTheStart);
        directions.closeSheet();
        idle();
    }

    private ListView catalogList() {
        // The catalog fragment must be showing; once it has closed, findFragmentByTag returns null
        // and this call throws.
        return activity.getSupportFragmentManager().findFragmentByTag("catalog_fragment").getView()
                .findViewById(R.id.catalog_fragment_listView);
    }

    /** The text a catalog row (a history row: its name) shows. */
    private String rowText(ListView list, int position, int textId) {
        // A null convertView makes the adapter build a fresh row, so the text comes from the
        // adapter's data at that position, whatever is on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    private String infoWindowName() {
        return ((TextView) activity.findViewById(R.id.infowindow_name)).getText().toString();
    }

    /**
     * Each call appends one history row; all values are strings and map_id is empty, as the
     * catalog's history view reads them.
     */
    private void addHistoryRow(String name, String serverId) {
        EasySearchHistoryTable history = new EasySearchHistoryTable(app);
        history.createTableIfNotExists();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("address", "River Street 1");
        values.put("server_id", serverId);
        values.put("latitude", "52.51");
        values.put("longitude", "13.41");
        values.put("map_id", "");
        history.insert(values);
        history.closeDatabase();
    }

    @Test
    public void theCatalogListsTheRootsARootItsMapsAndAMapOpens() {
        openCatalog(true);
        ListView list = catalogList();
        assertEquals("Museums", rowText(list, 0, R.id.standart_listview_item_text));
        assertEquals("Parks", rowText(list, 1, R.id.standart_listview_item_text));
        // Three rows, footers excluded: the two roots plus one extra row, which the next assertion
        // reads.
        assertEquals(3, list.getAdapter().getCount() - list.getFooterViewsCount());
        // Row 2 is an ad row whose title is one of three app sections; only membership is checked,
        // because which one it shows is not fixed.
        assertTrue(java.util.Arrays.asList(app.getString(R.string.trip_planner), app.getString(R.string.city_guides),
                app.getString(R.string.offline_maps)).contains(rowText(list, 2, R.id.ads_my_native_title)));

        // Tapping Museums (position 0) swaps the list for that root's maps, again in name order.
        list.performItemClick(null, 0, 0);
        assertEquals("Art museums", rowText(list, 0, R.id.standart_listview_item_text));
        assertEquals("History museums", rowText(list, 1, R.id.standart_listview_item_text));

        // Tapping position 1 opens History museums: the catalog closes, the toolbar shows the
        // map's name and an analytics event is logged.
        list.performItemClick(null, 1, 1);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("catalog_fragment"));
        assertEquals("History museums", activity.layoutHolder.toolbar.getTitle());
        assertTrue(FirebaseAnalytics.getInstance(app).getLoggedEvents().contains("offline_map_opened"));
    }

    /** Taps the row of the results list, which must take taps, and checks the info window shows it. */
    private void openResult(int position, String name) {
        ListView results = activity.findViewById(R.id.open_gl_results_container);
        // The results list must be enabled to take taps, and the row's adapter item must be the
        // expected name before the tap.
        assertTrue(results.isEnabled());
        assertEquals(name, results.getAdapter().getItem(position));
        results.performItemClick(null, position, position);
        assertEquals(name, infoWindowName());
    }

    private void assertToolbar(CharSequence title) {
        assertEquals(title.toString(), activity.layoutHolder.toolbar.getTitle().toString());
        assertTrue(activity.menu.findItem(R.id.action_bar_search).isVisible());
    }

    @Test
    public void aCategoryListsItsPointsAndOneOpens() {
        openCatalog(true);
        // Back closes the catalog and brings back the activity's own title and the search item.
        activity.onBackPressed();
        assertToolbar(activity.getTitle());
        openCatalog(true);
        // Museums, then History museums, which fills the results list with that map's only point,
        // Old Bridge.
        catalogList().performItemClick(null, 0, 0);
        catalogList().performItemClick(null, 1, 1);
        idle();
        openResult(0, "Old Bridge");
        assertToolbar("History museums");
    }

    @Test
    public void afterTheCatalogAHitOpensAndAnAddressFromTheHistoryOpens() {
        openCatalog(true);
        activity.onBackPressed();
        ((EditText) activity.findViewById(R.id.toolbar_search_text)).setText("bridge");
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        // The address hit is expected at position 1, and opening it also records it in the
        // history.
        openResult(1, "Bridge Street 5");
        activity.onBackPressed();
        openCatalog(true);
        ((Switch) activity.findViewById(R.id.catalog_fragment_switch)).setChecked(true);
        catalogList().performItemClick(null, 0, 0);
        idle();
        assertTrue(activity.isInfoWindowOpen());
        assertEquals("Bridge Street 5", infoWindowName());
        assertToolbar(activity.getTitle());
    }

    @Test
    public void theHistorySwitchListsTheHistoryRows() {
        // Old Bridge is inserted before Town Hall, and the list is expected newest first.
        addHistoryRow("Old Bridge", "100");
        addHistoryRow("Town Hall", "101");
        openCatalog(true);

        ((Switch) activity.findViewById(R.id.catalog_fragment_switch)).setChecked(true);
        ListView list = catalogList();
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals("Town Hall", rowText(list, 0, android.R.id.text1));
        assertEquals("Old Bridge", rowText(list, 1, android.R.id.text1));
    }

    @Test
    public void tappingAPointOpensItsInfoWindowAndBackClosesIt() throws Exception {
        // A file named after server_id 100 under pics/1467 gives the point a photo page ahead of
        // its description page.
        FileUtils.writeByteArrayToFile(new File(new Helper(app).getMobotexFolder() + "pics/1467/100.jpg"), new byte[]{1});
        addHistoryRow("Old Bridge", "100");
        openCatalog(true);
        ((Switch) activity.findViewById(R.id.catalog_fragment_switch)).setChecked(true);

        catalogList().performItemClick(null, 0, 0);
        idle();
        assertTrue(activity.isInfoWindowOpen());
        assertEquals("Old Bridge", infoWindowName());
        assertEquals("River Street 1", ((TextView) activity.findViewById(R.id.infowindow_address)).getText().toString());
        // pages: the downloaded photo, whose owner opens the photo's author and license, and the description
        ViewPager pages = activity.findViewById(R.id.infowindow_pager);
        // Two pages: the photo and the description.
        assertEquals(2, pages.getAdapter().getCount());
        TextView owner = pages.findViewById(R.id.pic_fragment_owner);
        // The owner text comes from gallery_author '5' joined with the author table, which gives
        // Ann.
        assertEquals("Photo: Ann", owner.getText().toString());
        owner.performClick();
        Dialog photoInfo = ShadowDialog.getLatestDialog();
        assertEquals("CC BY-SA 3.0", ((TextView) photoInfo.findViewById(R.id.photo_info_license)).getText().toString());
        assertEquals("https://photos.example/5", ((TextView) photoInfo.findViewById(R.id.photo_info_original)).getText().toString());
        photoInfo.dismiss();
        assertEquals("A stone bridge.", ((TextView) pages.findViewById(R.id.infowindow_fragment_pager_tv)).getText().toString());

        // Back first closes the info window instead of finishing the activity.
        activity.onBackPressed();
        assertFalse(activity.isInfoWindowOpen());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aHistoryPointPickedForTheDirectionsBecomesTheRouteEnd() {
        addHistoryRow("Old Bridge", "100");
        openCatalog(false);
        // For the route end, the catalog shows only the history, so the switch is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.catalog_fragment_switch).getVisibility());

        catalogList().performItemClick(null, 0, 0);
        idle();
        // The picked point is stored under the preference key to_direction_saved1467, which this
        // test reads back.
        Direction end = (Direction) new MyPreferencesManager(app).loadSerializable("to_direction_saved1467", Direction.class);
        assertEquals("Old Bridge", end.getName());
        assertEquals(52.51, end.getLatitude(), 1e-9);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("catalog_fragment"));
        assertTrue(Device.findFragment(activity, DirectionsFragment.class).isAdded());
    }

    private Location myPosition() {
        Location location = new Location("gps");
        location.setLatitude(52.512);
        location.setLongitude(13.412);
        // A 5 m accurate fix, delivered before the long click, gives the new point its
        // coordinates.
        location.setAccuracy(5);
        return location;
    }

    private SparseArray<HashMap<String, String>> userPoints() {
        UserTable table = new UserTable(app);
        // user_point=1 restricts the rows to points the user added.
        SparseArray<HashMap<String, String>> rows = table.select(UserTable.allUserColumns, "user_point=1", null);
        table.closeDatabase();
        return rows;
    }

    @Test
    public void addingAPointFromMyPositionStoresIt() {
        activity.onLocationChanged(myPosition());
        // A long click on the my-position button stores a point at the last delivered location and
        // opens its info window.
        activity.layoutHolder.myPositionButton.performLongClick();
        idle();

        SparseArray<HashMap<String, String>> points = userPoints();
        assertEquals(1, points.size());
        assertEquals(52.512, Double.parseDouble(points.get(0).get("latitude")), 1e-9);
        assertEquals(13.412, Double.parseDouble(points.get(0).get("longitude")), 1e-9);
        assertEquals(points.get(0).get("name"), infoWindowName());
        // The edit button shows for user points.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infowindow_edit).getVisibility());
    }

    @Test
    public void editingThePointsNameSavesIt() {
        activity.onLocationChanged(myPosition());
        activity.layoutHolder.myPositionButton.performLongClick();
        idle();

        activity.findViewById(R.id.infowindow_edit).performClick();
        // The edit tap only queues EditPointActivity. The test builds that activity from the
        // queued intent and hands its result back with receiveResult, as the system would.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        EditPointActivity editor = Robolectric.buildActivity(EditPointActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.edit_point_name)).setText("Home");
        editor.findViewById(R.id.edit_point_save).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        assertEquals("Home", userPoints().get(0).get("name"));
        assertEquals("Home", infoWindowName());
    }

    @Test
    public void theFavouritesListReturnsThePickedPoint() {
        // Stores a user point directly, with an empty first argument, so the favourites list has
        // one entry.
        activity.saveUserPoint("", "Home", "River Street 1", "52.512", "13.412");
        activity.openFavoriteList(false);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The favourites list is started for a result with request code 741.
        assertEquals(741, pick.requestCode);

        FavoriteListActivity favourites = Robolectric.buildActivity(FavoriteListActivity.class, pick.intent).setup().get();
        // The favourites screen's list is the first child of its content view.
        ListView list = (ListView) ((android.view.ViewGroup) favourites.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Home", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);

        // Tapping an entry finishes with RESULT_OK and returns its name and coordinates as extras.
        assertEquals(Activity.RESULT_OK, shadowOf(favourites).getResultCode());
        Intent result = shadowOf(favourites).getResultIntent();
        assertEquals("Home", result.getStringExtra("name"));
        assertEquals(52.512, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(13.412, result.getDoubleExtra("longitude", 0), 1e-9);
    }
}
