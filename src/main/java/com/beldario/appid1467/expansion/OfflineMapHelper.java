package com.beldario.appid1467.expansion;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1467.database.VersionTable;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * The offline data of one app id: the expansion files ("patch" holds the points database, "main"
 * may hold the offline map as a zip of the "<name>-gh/" folder) and the offline map in the app
 * folder ("<name>-gh/<name>.map" beside the routing graph).
 */
public abstract class OfflineMapHelper {
    private static final String LOG_TAG = "OfflineMapHelper";

    protected final Context context;
    protected final String appId;
    protected final MyPreferencesManager preferences;

    public OfflineMapHelper(Context context, String appId, MyPreferencesManager preferences) {
        this.context = context;
        this.appId = appId;
        this.preferences = preferences;
    }

    /** Progress of copyMap: the entry being copied. May be called off the UI thread. */
    public abstract void updateZipStatus(String status);

    /** Where the expansion database is, or is to be copied to; the same file Settings opens. */
    public String getObbDBPath() {
        return new Settings().getExpansionFilePath(context, "patch");
    }

    /** The path of the expansion file of the type ("main" or "patch"), or "" when there is none. */
    public String getAPKExpansionFiles(String type) {
        String path = new Settings().getExpansionFilePath(context, type);
        if (new File(path).isFile()) {
            return path;
        }
        return "";
    }

    /** True when the offline map file is in the app folder. */
    public boolean checkIsMapExists() {
        return new File(getMapFolder(), getMapName() + ".map").exists();
    }

    /**
     * True when the expansion database exists and its "version" table holds a version of at least
     * minVersion; false for a missing or older database.
     */
    public boolean isDbExistAndVersionAtLeast(int minVersion) {
        String dbPath = getObbDBPath();
        if (!new File(dbPath).exists()) {
            return false;
        }
        VersionTable versionTable = new VersionTable(context, dbPath);
        try {
            if (!versionTable.isTableExistsWithoutCreating()) {
                return false;
            }
            SparseArray<HashMap<String, String>> rows = versionTable.select(new String[]{"version"});
            for (int i = 0; i < rows.size(); i++) {
                String version = rows.valueAt(i).get("version");
                if (version != null && Integer.parseInt(version) >= minVersion) {
                    return true;
                }
            }
            return false;
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, "version: " + e);
            return false;
        } finally {
            versionTable.closeDatabase();
        }
    }

    /** True when the map file is not empty and the routing graph beside it has its properties. */
    public boolean checkIsMapFilesValid() {
        File folder = getMapFolder();
        return new File(folder, getMapName() + ".map").length() > 0
                && new File(folder, "properties").length() > 0;
    }

    /** True when the "main" expansion file holds this map. */
    public boolean isObbMapExist() {
        String obbPath = getAPKExpansionFiles("main");
        if (obbPath.isEmpty()) {
            return false;
        }
        try (ZipFile zip = new ZipFile(obbPath)) {
            return zip.getEntry(getMapName() + "-gh/" + getMapName() + ".map") != null;
        } catch (IOException e) {
            Log.e(LOG_TAG, "isObbMapExist: " + e);
            return false;
        }
    }

    /**
     * Copies the map from the "main" expansion file into the app folder, reporting each entry
     * through updateZipStatus and "" when done, and stores the server's map build date as the
     * installed one. Blocking: run it off the UI thread.
     */
    public void copyMap() {
        String folder = new Helper(context).getMobotexFolder();
        try (ZipFile zip = new ZipFile(getAPKExpansionFiles("main"))) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                updateZipStatus(entry.getName());
                try (InputStream in = zip.getInputStream(entry)) {
                    FileUtils.copyInputStreamToFile(in, target);
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "copyMap: " + e);
            updateZipStatus("Copy error: " + e.getMessage());
            return;
        }
        saveMapBuildDate(preferences, appId);
        updateZipStatus("");
    }

    /** A map has just been installed: the server's map build date becomes the installed one. */
    public static void saveMapBuildDate(MyPreferencesManager preferences, String appId) {
        String buildDate = preferences.loadStringPreferences("map_build_date_v3_server_" + appId);
        if (!buildDate.isEmpty()) {
            preferences.saveStringPreferences("map_build_date_v3_device_" + appId, buildDate);
        }
    }

    /** The map's name: the "offline_map_name" of the menu without ".zip", as the map screen reads it. */
    private String getMapName() {
        return preferences.loadStringPreferences("offline_map_name").replace(".zip", "");
    }

    private File getMapFolder() {
        return new File(new Helper(context).getMobotexFolder() + getMapName() + "-gh/");
    }
}
