/*
 * Installs a downloaded database. It copies main.sqlite from the public Downloads folder to the
 * OBB database path that OfflineMapHelper reports, then deletes the download and records the new
 * hash and build date. After that it re-applies the user's favorites to the new markers table,
 * queues preview downloads and opens SearchGlActivity in a fresh task. If the source is missing or
 * unreadable, or the copy fails, it logs analytics events and opens the map without changing
 * anything. An empty oldHash extra marks a new user.
 */
package com.beldario.appid1467.start;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1467.activities.SearchGlActivity;
import com.beldario.appid1467.database.MarkersTable;
import com.beldario.appid1467.database.UserTable;
import com.beldario.appid1467.expansion.OfflineMapHelper;
import com.beldario.appid1467.helper.FirebaseUtil;
import com.beldario.appid1467.helper.FlurryUtil;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Settings;
import com.beldario.appid1467.services.DownloadPicsService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class CopyDatabaseService extends IntentService {
    final String logTag = "CopyDatabaseService";
    /**
     * Both hashes are replaced from the intent on each run; with a null intent the previous run's
     * values remain.
     */
    String newHash = "";
    private String oldHash = "";
    String dbFileNameIfNotExisting = "";
    /**
     * Name of the markers database, used by the fallback check and by updateFavoriteMarkers.
     */
    String dbFileName = "";

    public CopyDatabaseService() {
        super("CopyDatabaseService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(logTag, "onStartCommand");

        if (intent != null) {
            newHash = intent.getStringExtra("newHash");
            oldHash = intent.getStringExtra("oldHash");
        }

        MyPreferencesManager preferencesManager = new MyPreferencesManager(this);
        FirebaseUtil firebaseUtil = new FirebaseUtil();

        String appId = new Settings().getAppId(this);
        dbFileNameIfNotExisting = new Settings().getDbFileNameIfDbNotExisting(this);
        dbFileName = new Settings().getDbFileName(this, logTag);

        File from = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/main.sqlite");

        UserTable userTable = new UserTable(this);
        userTable.closeDatabase();

        new Helper(this);

        // getObbDBPath is the only call made on this helper, and updateZipStatus is overridden to
        // do nothing.
        OfflineMapHelper offlineMapHelper = new OfflineMapHelper(this, appId, preferencesManager) {
            @Override
            public void updateZipStatus(String status) {
            }
        };

        String obbDbPath = offlineMapHelper.getObbDBPath();

        File dbPathFile = new File(obbDbPath);

        Log.d(logTag, "to = " + dbPathFile.getAbsolutePath());
        Log.d(logTag, "from.getAbsolutePath() = " + from.getAbsolutePath());
        Log.d(logTag, "from.exists() = " + from.exists());
        Log.d(logTag, "from.canRead() = " + from.canRead());

        if (from.exists() && from.canRead()) {
            boolean result = copyFile(from, dbPathFile);
            if (result) {
                // An empty, non-null oldHash marks a first install; null or any other value counts
                // as an update.
                if (oldHash != null && oldHash.isEmpty()) {
                    firebaseUtil.logEvent("new_user_db_copy_success", new Bundle());
                }
                Log.d(logTag, "Копирование выполнено");
            } else {
                Log.d(logTag, "Ошибка копирования");
                logFlurryEvent("start", "db updater", "service copy file error");
                openSearchMap();
                return;
            }
        } else {
            Log.d(logTag, "Копирование скаченной БД невозможно");

            String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
            logFlurryEvent("start", "db updater", "service copy impossible = " + externalStoragePath);

            // Only the first failing reason is logged, checked in the order: missing source,
            // unreadable source, unwritable target.
            if (!from.exists()) {
                logFlurryEvent("start", "db updater", "service copy impossible - from isn't exist!");
            } else if (!from.canRead()) {
                logFlurryEvent("start", "db updater", "service copy impossible - from can't read!");
            } else if (!dbPathFile.canWrite()) {
                logFlurryEvent("start", "db updater", "service copy impossible - dbPathFile can't write!");
            }

            MarkersTable table = new MarkersTable(this, dbFileName);

            // The map opens in both branches; the events only record whether the markers table
            // already exists in the current database.
            if (table.isTableExists()) {
                logFlurryEvent("start", "db updater", "service copy impossible, table exist");
                openSearchMap();
            } else {
                if (table.isTableExists()) {
                    logFlurryEvent("start", "db updater", "service copy impossible, copied");
                    table.closeDatabase();
                    openSearchMap();
                    return;
                }
                logFlurryEvent("start", "db updater", "service copy impossible, table isn't exist");
                openSearchMap();
            }

            table.closeDatabase();
            return;
        }

        // The download is deleted only after a successful copy, so a failed copy leaves it in
        // place for another attempt.
        from.delete();
        Log.d(logTag, "Выполнили удаление старых файлов");

        Log.d(logTag, "newHash: " + newHash);

        // A null or empty newHash leaves the stored hash and the is_db_need_update flag untouched.
        if (newHash != null && !newHash.equals("")) {
            String sqliteHashKey = "sqlite_hash_" + appId;
            preferencesManager.saveStringPreferences(sqliteHashKey, newHash);
            preferencesManager.saveIntPreferences("is_db_need_update", 0);
        }

        // The server build date is copied to the device key only when it is non-empty; an empty
        // value keeps the previous device date.
        String dbBuildDate = preferencesManager.loadStringPreferences("db_build_date_server_" + appId);
        if (!dbBuildDate.isEmpty())
            preferencesManager.saveStringPreferences("db_build_date_device_" + appId, dbBuildDate);

        // This runs after the copy so that favorites kept in the user table are written into the
        // newly installed markers database.
        updateFavoriteMarkers();
        downloadPictures();

        preferencesManager.saveIntPreferences("map_setting_type_user", 2);

        Log.d(logTag, "Запустили MainActivity");

        openSearchMap();
    }


    /**
     * Selects server_id for user rows with favorite=1, looking rows up by keys 0 to size-1. For
     * each id found among the markers, it sets favorite to "1" there; ids absent from the markers
     * table are skipped.
     */
    private void updateFavoriteMarkers() {
        UserTable userTable = new UserTable(this);
        SparseArray<HashMap<String, String>> userMarks = userTable.select(new String[]{"server_id"}, "favorite=?", new String[]{"1"});
        userTable.closeDatabase();

        MarkersTable markersTable = new MarkersTable(this, dbFileName);
        for (int i = 0; i < userMarks.size(); i++) {
            String serverId = userMarks.get(i).get("server_id");
            SparseArray<HashMap<String, String>> markers = markersTable.select(new String[]{"id"}, "server_id=?", new String[]{serverId});
            if (markers.size() > 0) {
                Log.d(logTag, "Обновили точку " + serverId);
                ContentValues contentValues = new ContentValues();
                contentValues.put("favorite", "1");
                markersTable.update(contentValues, "server_id=?", new String[]{serverId});
            }
        }
        markersTable.closeDatabase();
    }


    /** The pictures of the copied database's points are fetched in the background. */
    private void downloadPictures() {
        // Collects every marker's server_id in SparseArray order and passes the list to
        // DownloadPicsService as the server_ids extra.
        MarkersTable markersTable = new MarkersTable(this, new Settings().getDbFileName(this, logTag));
        SparseArray<HashMap<String, String>> markers = markersTable.select(new String[]{"server_id"});
        markersTable.closeDatabase();
        ArrayList<String> serverIds = new ArrayList<>();
        for (int i = 0; i < markers.size(); i++) {
            serverIds.add(markers.valueAt(i).get("server_id"));
        }
        startService(new Intent(this, DownloadPicsService.class).putStringArrayListExtra("server_ids", serverIds));
    }

    private void openSearchMap() {
        Intent mainIntent = new Intent(this, SearchGlActivity.class);
        // Uses the same test as onHandleIntent: an empty oldHash sets is_new_from_start, and
        // anything else, including null, sets is_old_from_start.
        if (oldHash != null && oldHash.isEmpty()) // new user
            mainIntent.putExtra("is_new_from_start", true);
        else
            mainIntent.putExtra("is_old_from_start", true);

        mainIntent.putExtra("map_trigger", "offline_map");
        // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK clears
        // the existing task so Back does not return to the start screens.
        startActivity(mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }


    /**
     * Creates the target's parent folders and copies in 1 KB chunks. On any IOException it closes
     * both streams quietly and returns false; a failure partway through can leave a partial target
     * file.
     */
    private boolean copyFile(File fromFile, File toFile) {

        boolean result;
        InputStream in = null;
        OutputStream out = null;
        try {
            toFile.getParentFile().mkdirs();
            in = new FileInputStream(fromFile);
            out = new FileOutputStream(toFile);

            byte[] buffer = new byte[1024];
            int read;

            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            out.close();
            in.close();
            result = true;
        } catch (IOException e) {
            Log.e(logTag, e.getMessage());
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            result = false;
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because this IntentService is started, not bound.
        return null;
    }

    /**
     * Sends one Flurry event with a single parameter. A null or empty value becomes "load", so
     * ("start", "db updater", "") logs db updater=load.
     */
    public void logFlurryEvent(String eventId, String paramKey, String paramValue) {
        if (paramValue == null || paramValue.isEmpty())
            paramValue = "load";
        Map<String, String> params = new HashMap<>();
        params.put(paramKey, paramValue);
        FlurryUtil.logEvent(eventId, params);
    }
}
