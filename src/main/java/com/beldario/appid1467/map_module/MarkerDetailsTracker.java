package com.beldario.appid1467.map_module;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.beldario.appid1467.callbacks.MarkerController;
import com.beldario.appid1467.database.DbManager;
import com.beldario.appid1467.database.MarkersLicense;
import com.beldario.appid1467.database.MarkersTable;
import com.beldario.appid1467.database.UserTable;
import com.beldario.appid1467.helper.Settings;

import java.io.File;
import java.util.HashMap;

/**
 * Looks up the details of the marker the info window shows, in the markers table of the points
 * database or of the user's points, and hands them to the info window's controller.
 */
public class MarkerDetailsTracker {
    private final Context context;
    private final MarkerController controller;
    private String serverId;

    public MarkerDetailsTracker(Context context, MarkerController controller) {
        this.context = context;
        this.controller = controller;
    }

    /** Forgets the previous marker; serverId is the marker asked for next. */
    public void reset(String serverId) {
        this.serverId = serverId;
    }

    /**
     * Loads the marker's row from the points database, or a user point's from user_db.sqlite, with
     * all its columns; the photo's author row (owner, license, link), when the database has one,
     * follows under key 1. A point found in neither has no details.
     */
    public void request(String serverId, String lang) {
        if (!serverId.equals(this.serverId)) {
            return;
        }
        controller.showInfoWindowProgress();
        String[] args = new String[]{serverId};
        SparseArray<HashMap<String, String>> rows = new SparseArray<>();
        String dbName = new Settings().getDbFileName(context, "MarkerDetailsTracker");
        File db = Settings.isDbPath(dbName) ? new File(dbName) : context.getDatabasePath(dbName);
        if (db.exists()) {
            MarkersTable table = new MarkersTable(context, db.getPath());
            if (table.isTableExistsWithoutCreating()) {
                putRow(rows, 0, table, "server_id=?", args);
            }
            table.closeDatabase();
            String authorId = rows.size() > 0 ? rows.get(0).get("gallery_author") : null;
            if (authorId != null && !authorId.isEmpty()) {
                MarkersLicense licenses = new MarkersLicense(context, db.getPath());
                if (licenses.isTableExistsWithoutCreating()) {
                    putRow(rows, 1, licenses, "authorId=?", new String[]{authorId});
                }
                licenses.closeDatabase();
            }
        }
        if (rows.size() == 0) {
            UserTable users = new UserTable(context);
            users.createTableIfNotExists();
            putRow(rows, 0, users, "server_id=?", args);
            users.closeDatabase();
        }
        if (rows.size() > 0) {
            controller.setMarkerSets(rows);
            controller.setMarkerName(rows.get(0).get("name"));
            controller.setMarkerId(serverId);
        }
        controller.hideInfoWindowProgress();
    }

    /** The first row the selection finds, every column of it, under key; nothing when none. */
    private static void putRow(SparseArray<HashMap<String, String>> rows, int key, DbManager table, String selection, String[] args) {
        Cursor cursor = table.getReadableDatabase().query(table.getTableName(), null, selection, args, null, null, null);
        if (cursor.moveToFirst()) {
            HashMap<String, String> row = new HashMap<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            rows.put(key, row);
        }
        cursor.close();
    }
}
