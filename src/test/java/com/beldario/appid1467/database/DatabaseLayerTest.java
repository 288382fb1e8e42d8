/*
 * Robolectric tests for the database classes. UserTable creates user_db.sqlite, supports the
 * insert, update, select and delete round trip, and upgrades a version 4 file so that it gains an
 * app_id column. MarkersTable opens an already built SQLite file given by its path and selects
 * rows from it with a where clause.
 */
package com.beldario.appid1467.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseLayerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userTableInsertsSelectsUpdatesAndDeletes() {
        UserTable table = new UserTable(context);
        // Building the table is enough to create the file under the app's database path.
        assertTrue(context.getDatabasePath("user_db.sqlite").exists());

        ContentValues row = new ContentValues();
        row.put("name", "Old bridge");
        row.put("latitude", 48.1);
        row.put("longitude", 11.5);
        row.put("user_point", 1);
        // insert returns the new row id, which is positive on success.
        assertTrue(table.insert(row) > 0);

        ContentValues rename = new ContentValues();
        rename.put("name", "New bridge");
        table.update(rename, "name = ?", new String[]{"Old bridge"});

        // Rows come back keyed from 0, one map of column name to string value per row.
        SparseArray<HashMap<String, String>> rows = table.select(UserTable.allUserColumns);
        assertEquals(1, rows.size());
        assertEquals("New bridge", rows.get(0).get("name"));
        // delete returns the number of rows removed; here 1, after which select finds no rows.
        assertEquals(1, table.delete("name = ?", new String[]{"New bridge"}));
        assertEquals(0, table.select(UserTable.allUserColumns).size());
    }

    @Test
    public void userDbAtVersion4GainsAppIdOnUpgrade() {
        File file = context.getDatabasePath("user_db.sqlite");
        // The databases folder may not exist yet, and openOrCreateDatabase needs the parent folder
        // in place.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE markers (id INTEGER PRIMARY KEY AUTOINCREMENT, name NOT NULL, "
                + "latitude FLOAT NOT NULL, longitude FLOAT NOT NULL)");
        // Version 4 with a markers table lacking app_id is the old layout the upgrade must handle.
        old.setVersion(4);
        old.close();

        UserTable table = new UserTable(context);
        ContentValues row = new ContentValues();
        row.put("name", "Tower");
        row.put("latitude", 1.0);
        row.put("longitude", 2.0);
        // This insert only succeeds if the upgrade added the app_id column.
        row.put("app_id", "77");
        assertTrue(table.insert(row) > 0);
        assertEquals(5, table.getVersion());
    }

    @Test
    public void prebuiltFileOpensByItsPath() {
        File file = new File(context.getFilesDir(), "poi.sqlite");
        SQLiteDatabase prebuilt = SQLiteDatabase.openOrCreateDatabase(file, null);
        prebuilt.execSQL("CREATE TABLE markers (latitude FLOAT, longitude FLOAT, name, server_id INTEGER, "
                + "map_id INTEGER, ratingPlus INTEGER, lang, icon_url)");
        prebuilt.execSQL("INSERT INTO markers VALUES (52.5, 13.4, 'Gate', 7, 1, 3, 'en', '')");
        prebuilt.close();

        // The file is opened at its absolute path instead of the database path, with its table
        // built by hand to match the columns MarkersTable selects.
        MarkersTable markers = new MarkersTable(context, file.getAbsolutePath());
        SparseArray<HashMap<String, String>> rows = markers.select(MarkersTable.MAIN_COLUMNS, "server_id = ?", new String[]{"7"});
        assertEquals(1, rows.size());
        assertEquals("Gate", rows.get(0).get("name"));
    }
}
