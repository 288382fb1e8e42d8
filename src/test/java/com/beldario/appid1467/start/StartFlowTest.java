/*
 * Drives the app's start flow. StartActivity has DownloadManager fetch the database,
 * CopyDatabaseService puts it in place and stores its hash, DownloadPicsService fetches the marker
 * pictures, and SearchGlActivity opens on the result. Other tests cover a copy with no download
 * behind it, the settings update button re-entering the start flow, and the fatal path when the
 * server is down and no menu asset exists. The tests share preferences such as sqlite_hash_1467
 * and is_db_need_update.
 */
package com.beldario.appid1467.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1467.Device;
import com.beldario.appid1467.R;
import com.beldario.appid1467.activities.SearchGlActivity;
import com.beldario.appid1467.database.MarkersTable;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Settings;
import com.beldario.appid1467.preferences.SettingsActivity;
import com.beldario.appid1467.services.DownloadPicsService;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServer;
import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    private final MyPreferencesManager preferences = new MyPreferencesManager(Device.app());

    private static Intent startIntent() {
        return new Intent(Device.app(), StartActivity.class).putExtra("is_need_easymap_activity", true);
    }

    @Test
    public void firstLaunchDownloadsAndCopiesTheDatabaseAndEndsOnTheMapScreen() throws IOException {
        ContentServer server = Device.startContentServer();
        Device.prepare();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A .sqlite file that is not the app's own is put in Downloads, and it must still be there
        // after the flow.
        File othersFile = new File(downloads, "notes.sqlite");
        FileUtils.writeStringToFile(othersFile, "another app's file", "UTF-8");
        Intent copy = downloadAndCopy(Robolectric.buildActivity(StartActivity.class, startIntent()).setup().get());
        // On a first install no hash is stored yet, so the copy starts from an empty old hash.
        assertEquals("", copy.getStringExtra("oldHash"));
        Intent pictures = shadowOf(Device.app()).getNextStartedService();
        assertEquals(DownloadPicsService.class.getName(), pictures.getComponent().getClassName());
        // The server ids of the three database markers counted further down.
        assertEquals(Arrays.asList("100", "101", "102"), pictures.getStringArrayListExtra("server_ids"));
        Robolectric.buildIntentService(DownloadPicsService.class, pictures).create().handleIntent();
        // The server is stopped once the pictures are fetched; everything after this reads only
        // local files.
        server.stop();

        Intent next = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(SearchGlActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_new_from_start", false));
        assertEquals("c0a8e1467a01", preferences.loadStringPreferences("sqlite_hash_1467"));
        MarkersTable markers = new MarkersTable(Device.app(), new Settings().getDbFileName(Device.app(), "test"));
        assertEquals(3, markers.select(new String[]{"id"}).size());
        markers.closeDatabase();
        // Only the copied download leaves the Downloads folder
        assertFalse(new File(downloads, "main.sqlite").exists());
        assertTrue(othersFile.exists());

        // The map screen finds the database's addresses and shows a point with its picture, credit and description
        SearchGlActivity map = Robolectric.buildActivity(SearchGlActivity.class, next).setup().get();
        ((EditText) map.findViewById(R.id.toolbar_search_text)).setText("main street 5");
        // The lower-case query finds the stored "Main Street 5", so the search does not depend on
        // letter case.
        shadowOf(map).clickMenuItem(R.id.action_bar_search);
        assertEquals("Main Street 5", ((ListView) map.findViewById(R.id.open_gl_results_container)).getAdapter().getItem(0));
        map.openPointByServerId("100");
        // Idling the main looper lets work posted when the point opens finish before its views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Main Street 5", ((TextView) map.findViewById(R.id.infowindow_address)).getText().toString());
        ViewPager pages = map.findViewById(R.id.infowindow_pager);
        assertEquals("Photo: Ann Berg", ((TextView) pages.findViewById(R.id.pic_fragment_owner)).getText().toString());
        assertEquals(2, pages.getAdapter().getCount());
    }

    /** Lets DownloadManager fetch the database the start screen asked for and runs the copy it starts. */
    private static Intent downloadAndCopy(StartActivity activity) {
        List<String> downloads = new ArrayList<>();
        // addAll is true only in a poll that finds newly completed downloads, and the second
        // operand keeps the condition true once any have been collected. The wait lasts up to
        // 10000 ms, and exactly one download must have happened.
        assertTrue(Device.runUntil(() -> downloads.addAll(Device.completeDownloads()) || !downloads.isEmpty(), 10000));
        assertEquals(1, downloads.size());
        // The condition never holds, so this simply lets queued work run for 200 ms before the
        // idling check.
        Device.runUntil(() -> false, 200);
        assertTrue(activity.idlingResource.isIdleNow());

        Intent copy = shadowOf(Device.app()).getNextStartedService();
        // Services started before the copy, if any, are skipped. If no copy was started, the next
        // call gives null and the loop fails with a NullPointerException.
        while (!copy.getComponent().getClassName().equals(CopyDatabaseService.class.getName())) {
            copy = shadowOf(Device.app()).getNextStartedService();
        }
        assertEquals("c0a8e1467a01", copy.getStringExtra("newHash"));
        Robolectric.buildIntentService(CopyDatabaseService.class, copy).create().handleIntent();
        return copy;
    }

    @Test
    public void aDownloadThatIsNotThereKeepsTheUpdatePendingAndOpensTheMapOnce() {
        Device.prepare();
        // Nothing was downloaded in this test, so the copy has no file. The assertions below show
        // that the old hash and the pending flag survive, and that the map screen is started
        // exactly once.
        preferences.saveStringPreferences("sqlite_hash_1467", "c0a8e1467a00");
        preferences.saveIntPreferences("is_db_need_update", 1);
        Intent copy = new Intent().putExtra("oldHash", "c0a8e1467a00").putExtra("newHash", "c0a8e1467a01");
        Robolectric.buildIntentService(CopyDatabaseService.class, copy).create().handleIntent();

        assertEquals("c0a8e1467a00", preferences.loadStringPreferences("sqlite_hash_1467"));
        assertEquals(1, preferences.loadIntPreferences("is_db_need_update"));
        assertEquals(SearchGlActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }

    @Test
    public void theSettingsButtonForANewerDatabaseInstallsItThroughTheStartFlow() throws IOException {
        ContentServer server = Device.startContentServer();
        Device.prepare();
        downloadAndCopy(Robolectric.buildActivity(StartActivity.class, startIntent()).setup().get());
        // Clearing the first flow's activities lets the check below see only the one started from
        // settings.
        shadowOf(Device.app()).clearNextStartedActivities();
        // An older hash, matching map dates and an older device database date make the database,
        // and not the map, look out of date.
        preferences.saveStringPreferences("sqlite_hash_1467", "c0a8e1467a00");
        for (String key : new String[]{"map_build_date_v3_server_1467", "map_build_date_v3_device_1467"}) {
            preferences.saveStringPreferences(key, "1765843200000");
        }
        preferences.saveStringPreferences("db_build_date_device_1467", "1700000000000");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_db_update).getVisibility());
        settings.findViewById(R.id.settings_db_update).performClick();
        assertEquals(1, preferences.loadIntPreferences("is_db_need_update"));
        Intent start = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());

        // The first start's download is done: its copy is not started again
        assertEquals("c0a8e1467a00", downloadAndCopy(Robolectric.buildActivity(StartActivity.class, start).setup().get()).getStringExtra("oldHash"));
        server.stop();
        assertEquals(SearchGlActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("c0a8e1467a01", preferences.loadStringPreferences("sqlite_hash_1467"));
        assertEquals("1765843200000", preferences.loadStringPreferences("db_build_date_device_1467"));
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.settings_db_update).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_map_update).getVisibility());
    }

    /**
     * Makes JsonMenuLoader.loadFromAssets give null, so there is no bundled menu to fall back on.
     */
    @Implements(JsonMenuLoader.class)
    public static class ShadowMenuWithoutAsset {
        @Implementation
        protected JSONObject loadFromAssets() {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowMenuWithoutAsset.class)
    public void serverDownAndNoAssetMenuEndsInTheFatalErrorPath() throws IOException {
        // Binding port 0 and closing the socket gives a free local port that nothing listens on,
        // so every request to it is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Device.pointAppAt("http://127.0.0.1:" + closed.getLocalPort());
        Device.prepare();
        try {
            Robolectric.buildActivity(StartActivity.class, startIntent()).setup();
            // The five seconds let the start flow reach checkDatabaseTable. Its exception comes
            // out of this call, so fail is reached only if nothing throws.
            Device.runUntil(() -> false, 5000);
            fail("no markers table, so checkDatabaseTable throws");
        } catch (RuntimeException expected) {
            // The exception must come from checkDatabaseTable itself, and the fatal_error event
            // must have been logged before it.
            assertEquals("checkDatabaseTable", expected.getStackTrace()[0].getMethodName());
            assertTrue(FirebaseAnalytics.getInstance(Device.app()).getLoggedEvents().contains("fatal_error"));
        }
    }
}
