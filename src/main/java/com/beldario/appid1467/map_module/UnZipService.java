/*
 * Runs on the IntentService worker thread, one intent at a time, in two passes over the zip. The
 * first pass sums the entries' sizes from the zip's directory and stops when they exceed the
 * storage size that Helper reports. The second pass streams each entry into the target folder.
 * entryName is static and volatile so other threads can poll it while this runs. On either failure
 * the method returns early, so the zip is kept and nothing is broadcast.
 */
package com.beldario.appid1467.map_module;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1467.expansion.OfflineMapHelper;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Settings;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Unzips a downloaded zip into a folder, publishing the entry being written in entryName ("" when
 * done, ERROR_NO_SPACE when the unzipped files do not fit or writing failed), then deletes the
 * zip, stores the map's build date as installed and broadcasts the given action.
 */
public class UnZipService extends IntentService {
    public static final String EXTRA_ZIP = "zip";
    public static final String EXTRA_TARGET = "target";
    public static final String EXTRA_ACTION = "action";
    public static final String ACTION_FINISHED = "com.beldario.supermap.downloadfinished";
    public static final String ERROR_NO_SPACE = "Unzip error. No free space.";

    public static volatile String entryName = "";

    public UnZipService() {
        super("UnZipService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File zip = new File(intent.getStringExtra(EXTRA_ZIP));
        File target = new File(intent.getStringExtra(EXTRA_TARGET));
        try (ZipFile zipFile = new ZipFile(zip)) {
            long size = 0;
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                size += entry.getSize();
            }
            // Example: entries of 300 MB and 200 MB sum to 500 MB; if storage reports 400 MB, the
            // IOException thrown here is caught just below.
            if (size > new Helper(this).getTotalSpaceOnStorage()) {
                throw new IOException("unzipped size " + size + " does not fit");
            }
        } catch (IOException e) {
            Log.e("UnZipService", zip + ": " + e);
            // Any IOException, including a zip that cannot be opened, is reported with the same
            // ERROR_NO_SPACE text.
            entryName = ERROR_NO_SPACE;
            return;
        }
        try (ZipInputStream in = new ZipInputStream(FileUtils.openInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Published before the entry is written, so a poller sees the entry that is in
                // progress.
                entryName = entry.getName();
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // copyToFile leaves the input stream open, which the loop needs in order to
                    // read the next entry, and it creates any missing parent folders of the file.
                    FileUtils.copyToFile(in, file);
                }
            }
        } catch (IOException e) {
            Log.e("UnZipService", zip + ": " + e);
            entryName = ERROR_NO_SPACE;
            return;
        }
        // "" is set before the clean-up and the broadcast, so a poller sees completion as soon as
        // the files are in place.
        entryName = "";
        zip.delete();
        OfflineMapHelper.saveMapBuildDate(new MyPreferencesManager(this), new Settings().getAppId(this));
        // The broadcast action is whatever the caller put in EXTRA_ACTION.
        sendBroadcast(new Intent(intent.getStringExtra(EXTRA_ACTION)));
    }
}
