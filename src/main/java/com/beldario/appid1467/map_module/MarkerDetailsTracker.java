package com.beldario.appid1467.map_module;

import android.content.Context;
import android.util.SparseArray;

import com.beldario.appid1467.callbacks.MarkerController;
import com.beldario.appid1467.database.MarkersTable;
import com.beldario.appid1467.helper.Settings;

import java.io.File;
import java.util.HashMap;

/**
 * Looks up the details of the marker the info window shows, in the markers table of the points
 * database, and hands them to the info window's controller.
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

    /** Loads the marker's row; a point the database does not hold (a user point) has no details. */
    public void request(String serverId, String lang) {
        if (!serverId.equals(this.serverId)) {
            return;
        }
        controller.loadMarkers();
        String dbName = new Settings().getDbFileName(context, "MarkerDetailsTracker");
        File db = Settings.isDbPath(dbName) ? new File(dbName) : context.getDatabasePath(dbName);
        if (db.exists()) {
            MarkersTable table = new MarkersTable(context, db.getPath());
            SparseArray<HashMap<String, String>> rows = table.select(MarkersTable.MAIN_COLUMNS, "server_id=?", new String[]{serverId});
            table.closeDatabase();
            if (rows.size() > 0) {
                controller.addMarkerSet(rows);
                controller.hasMarkerWithId(rows.get(0).get("name"));
                controller.isMarkerVisible(serverId);
            }
        }
        controller.hasMarkers();
    }
}
