package com.beldario.appid1467;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.beldario.appid1467.helper.MyPreferencesManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;
import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The system's side of a run in Robolectric: the content server, the user's permission grants,
 * DownloadManager's fetching, time for the app's background work, and a look at a screen's fragments.
 */
public final class Device {

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The screen's first fragment of that type, or null. */
    public static <T> T findFragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Starts the content server on stubs/content and points the app at it. */
    public static ContentServer startContentServer() throws IOException {
        ContentServer server = new ContentServer(new File("stubs/content"),
                Files.createTempDirectory("content").toFile());
        pointAppAt(server.start());
        return server;
    }

    public static void pointAppAt(String address) {
        new MyPreferencesManager(app()).saveStringPreferences("server_url", address);
    }

    /** The user allows storage and location, and the external storage has 1 GB free. */
    public static void prepare() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
    }

    /**
     * Runs the main looper (its clock moving on) while the app's background threads work, until
     * done holds or timeoutMillis have passed; returns done.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    /**
     * Does DownloadManager's part for every download not yet done: fetches it from its URL into
     * its destination, marks it successful (failed when the fetch fails) and sends
     * ACTION_DOWNLOAD_COMPLETE. Returns the URLs.
     */
    public static List<String> completeDownloads() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Application.DOWNLOAD_SERVICE));
        List<String> urls = new ArrayList<>();
        int seen = 0;
        for (long id = 0; seen < downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request == null) {
                continue;
            }
            seen++;
            ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
            if (shadow.getStatus() == DownloadManager.STATUS_SUCCESSFUL || shadow.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            File file = new File(shadow.getDestination().getPath());
            int status = DownloadManager.STATUS_SUCCESSFUL;
            try {
                FileUtils.copyURLToFile(new URL(shadow.getUri().toString()), file);
            } catch (IOException e) {
                status = DownloadManager.STATUS_FAILED;
            }
            shadow.setTotalSize(file.length());
            shadow.setBytesSoFar(file.length());
            shadow.setStatus(status);
            app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            urls.add(shadow.getUri().toString());
        }
        return urls;
    }
}
