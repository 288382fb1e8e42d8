/*
 * Tests the offline map download in SearchGlActivity against the local content server, which
 * serves stubs/content from a temporary folder. It covers the size shown before download, the
 * storage permission request, progress and cancel, the unzip that follows completion, the update
 * path from the settings, a failed download and an unzip without free space. setUp stores the
 * server's menu through JsonMenuLoader before any screen starts. Downloads are finished by
 * Device.completeDownloads, and the UnZipService intents the app then starts are collected and run
 * by hand.
 */
package com.beldario.appid1467.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.beldario.appid1467.Device;
import com.beldario.appid1467.R;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.map_module.UnZipService;
import com.beldario.appid1467.preferences.SettingsActivity;
import com.beldario.appid1467.start.JsonMenuLoader;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadMapActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final MyPreferencesManager preferences = new MyPreferencesManager(Device.app());
    /**
     * The same DownloadManager that Device.completeDownloads works on, so requests seen here are
     * the ones it completes.
     */
    private final ShadowDownloadManager downloads = shadowOf(Device.app().getSystemService(DownloadManager.class));
    /**
     * The server's folder; deleting the zip in it makes the next fetch fail.
     */
    private File served;
    private ContentServer server;
    private ActivityController<SearchGlActivity> screen;

    /** The content server runs and the start flow has stored the menu it serves. */
    @Before
    public void setUp() throws Exception {
        // Grants storage and location and reports 1 GB free before the server starts and the menu
        // is stored.
        Device.prepare();
        served = temp.newFolder("served");
        server = new ContentServer(new File("stubs/content"), served);
        Device.pointAppAt(server.start());
        // The menu is fetched from the running server and stored as the start flow would store it,
        // so the screen offers that server's map.
        JSONObject menu = (JSONObject) new JSONParser().parse(
                IOUtils.toString(new URL(server.getAddress() + "/api/GetDetailsJ/1467.json"), "UTF-8"));
        new JsonMenuLoader(Device.app(), preferences, "1467").parseMenuJson(menu);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SearchGlActivity start() {
        screen = Robolectric.buildActivity(SearchGlActivity.class,
                new Intent(Device.app(), SearchGlActivity.class).putExtra("map_trigger", "offline_map")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    private static Button button(SearchGlActivity activity) {
        return activity.findViewById(R.id.open_gl_download_btn);
    }

    /** Clicks Download, lets DownloadManager finish, and returns the unzips the app then starts. */
    private List<Intent> downloadMap(SearchGlActivity activity) {
        button(activity).performClick();
        // The click must have queued exactly one download; completing it sends the broadcast the
        // screen reacts to.
        assertEquals(1, Device.completeDownloads().size());
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> unzips = new ArrayList<>();
        // Every started service is drained, and only UnZipService intents are kept.
        for (Intent service; (service = shadowOf(Device.app()).getNextStartedService()) != null; ) {
            if (service.getComponent() != null && service.getComponent().getClassName().equals(UnZipService.class.getName())) {
                unzips.add(service);
            }
        }
        return unzips;
    }

    @Test
    public void withoutTheMapTheToolbarShowsTheMapSize() {
        SearchGlActivity activity = start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_gl_download_toolbar).getVisibility());
        // Bytes divided by 1024², with two decimals; for example 1,572,864 bytes shows "1.50 Mb".
        assertEquals(String.format("%.2f Mb", new File(served, "files/maps/city-v3.zip").length() / (1024f * 1024f)),
                activity.zipStatusView.getText().toString());
        assertEquals("Download", button(activity).getText().toString());
    }

    @Test
    public void theButtonStartsTheDownloadWithProgressAndCancelStopsIt() {
        // With storage denied, the click only asks for the permission with request code 544 and
        // queues no download.
        shadowOf(Device.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SearchGlActivity activity = start();
        button(activity).performClick();
        assertEquals(544, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, downloads.getRequestCount());

        shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the grant starts the download the click asked for: the served zip goes to
        // city.zip in the app's folder.
        activity.onRequestPermissionsResult(544, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(server.getAddress() + "/files/maps/city-v3.zip", request.getUri().toString());
        assertEquals(activity.helper.getMobotexFolder() + "city.zip", request.getDestination().getPath());
        assertEquals("Cancel", button(activity).getText().toString());

        // Back on the screen while the download runs
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        screen.pause().resume();
        assertEquals(25, ((ProgressBar) activity.findViewById(R.id.open_gl_download_pb)).getProgress());
        request.setBytesSoFar(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.open_gl_download_pb)).getProgress());
        assertEquals("Cancel", button(activity).getText().toString());

        // Cancel removes the request and restores the Download label.
        button(activity).performClick();
        assertEquals(0, downloads.getRequestCount());
        assertEquals("Download", button(activity).getText().toString());
    }

    @Test
    public void aCompletedDownloadIsUnzippedOnceAndOpenedAndItsBuildDateStored() {
        SearchGlActivity activity = start();
        // Starting and cancelling first still leads to just one unzip for the later download.
        button(activity).performClick();
        button(activity).performClick(); // Cancel
        List<Intent> unzips = downloadMap(activity);
        assertEquals(1, unzips.size());

        // handleIntent runs the unzip on this thread; idling afterwards delivers its result to the
        // screen.
        Robolectric.buildIntentService(UnZipService.class, unzips.get(0)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // The service's static entryName is empty once it has finished.
        assertEquals("", UnZipService.entryName);
        assertTrue(new File(activity.helper.getMobotexFolder() + "city-gh/properties").isFile());
        assertFalse(new File(activity.helper.getMobotexFolder() + "city.zip").exists());
        assertTrue(activity.mapController.isReady());
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_download_toolbar).getVisibility());
        // After install, the device build date equals the server's build date.
        assertEquals(preferences.loadStringPreferences("map_build_date_v3_server_1467"), preferences.loadStringPreferences("map_build_date_v3_device_1467"));
    }

    @Test
    public void theSettingsButtonForANewerMapHasTheMapScreenDownloadAndInstallIt() throws Exception {
        MapFiles.write(new File(new Helper(Device.app()).getMobotexFolder() + "city-gh/city.map"));
        // With an installed map and this device build date, the settings screen shows the update
        // button.
        preferences.saveStringPreferences("map_build_date_v3_device_1467", "1700000000000");
        View update = Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.settings_map_update);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        // The update tap queues SearchGlActivity, which is built from that intent.
        screen = Robolectric.buildActivity(SearchGlActivity.class, shadowOf(Device.app()).getNextStartedActivity()).setup();
        SearchGlActivity activity = screen.get();
        assertEquals("Download", button(activity).getText().toString());

        Robolectric.buildIntentService(UnZipService.class, downloadMap(activity).get(0)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new File(activity.helper.getMobotexFolder() + "city-gh/properties").isFile());
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_download_toolbar).getVisibility());
        assertEquals(preferences.loadStringPreferences("map_build_date_v3_server_1467"), preferences.loadStringPreferences("map_build_date_v3_device_1467"));
    }

    @Test
    public void aFailedDownloadIsToldAndStartsNoUnzip() {
        SearchGlActivity activity = start();
        // Removing the served file makes the fetch fail, so the download is marked failed.
        new File(served, "files/maps/city-v3.zip").delete();

        assertTrue(downloadMap(activity).isEmpty());
        assertEquals("Download error. Try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Download", button(activity).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_gl_download_toolbar).getVisibility());
    }

    @Test
    public void aZipThatDoesNotFitGivesTheNoSpaceMessage() {
        SearchGlActivity activity = start();
        Intent unzip = downloadMap(activity).get(0);
        // The space shrinks after the download, so only the unzip sees too little room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1, 1, 1);

        Robolectric.buildIntentService(UnZipService.class, unzip).create().handleIntent();

        // The unzip reports back asynchronously, so this waits up to 5 s for the no-space status.
        assertTrue(Device.runUntil(() -> activity.zipStatusView.getText().toString().equals("Unzip: Unzip error. No free space."), 5000));
        assertFalse(activity.isOfflineMapDownloaded());
        // No device build date is stored when the unzip fails.
        assertEquals("", preferences.loadStringPreferences("map_build_date_v3_device_1467"));
    }
}
