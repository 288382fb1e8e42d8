/*
 * Adds user-created points to the map screen. A long press on the my-position button turns the
 * last location into a marker, saveUserPoint writes it as a row of the user points table, and the
 * saved row is then opened on the map.
 */
package com.beldario.appid1467.activities;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;

import com.beldario.appid1467.R;
import com.beldario.appid1467.database.DbManager;
import com.beldario.appid1467.database.UserTable;
import com.beldario.appid1467.objects.Marker;

import java.util.HashMap;
import java.util.Random;

public abstract class UserPointActivity extends DownloadMapActivity {

    /** A long press on the "my position" button adds a point there. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutHolder.myPositionButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                addPointFromMyPosition();
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });
    }

    /** Stores a user point at my position, named by the time, and opens its info window. */
    protected void addPointFromMyPosition() {
        Marker marker = createMarkerFromLocation();
        // With no location, a message is shown and nothing is saved.
        if (marker == null) {
            mapController.showMessage(getString(R.string.map_my_position_not_found));
            return;
        }
        HashMap<String, String> row = new HashMap<>();
        row.put("server_id", marker.getServerId());
        row.put("name", marker.getName());
        row.put("latitude", String.valueOf(marker.getLatitude()));
        row.put("longitude", String.valueOf(marker.getLongitude()));
        // The point is saved with no address, so the stored name is the time-based marker name.
        saveUserPoint(row.get("server_id"), row.get("name"), null, row.get("latitude"), row.get("longitude"));
        openMarkerFromMap(row);
    }

    /**
     * Creates the table if needed and inserts a single user-point row. Null text fields are stored
     * as "", favorite is 0 and user_point is 1. It returns the id actually stored.
     */
    public String saveUserPoint(String id, String name, String address, String latitude, String longitude) {
        DbManager db = new UserTable(this);
        db.createTableIfNotExists();
        ContentValues values = new ContentValues();

        if ((id == null) || (id.equals(""))) {
            // An empty id is replaced with a random int in text form, which can be negative.
            id = String.valueOf((new Random()).nextInt());
            values.put("server_id", id);
        } else {
            values.put("server_id", id);
        }

        // An empty name falls back to the address, and then to "".
        if ((name == null) || (name.equals(""))) {
            if (address != null) {
                values.put("name", address);
            } else {
                values.put("name", "");
            }
        } else {
            values.put("name", name);
        }

        values.put("country", "");
        values.put("city", "");

        if (address != null) {
            values.put("address", address);
        } else {
            values.put("address", "");
        }

        values.put("icon_url", "");

        if (latitude != null) {
            values.put("latitude", latitude);
        } else {
            values.put("latitude", "");
        }

        if (longitude != null) {
            values.put("longitude", longitude);
        } else {
            values.put("longitude", "");
        }

        values.put("more_info_url", "");
        values.put("favorite", 0);
        values.put("user_point", 1);
        values.put("description", "");

        db.insert(values);
        db.closeDatabase();

        return id;
    }
}
