package com.beldario.appid1467.activities;

import android.content.ContentValues;

import com.beldario.appid1467.database.DbManager;
import com.beldario.appid1467.database.UserTable;

import java.util.Random;

public abstract class UserPointActivity extends DownloadMapActivity {

    public String buildEventKey(String id, String name, String address, String latitude, String longitude) {
        DbManager db = new UserTable(this);
        db.createTableIfNotExists();
        ContentValues values = new ContentValues();

        if ((id == null) || (id.equals(""))) {
            id = String.valueOf((new Random()).nextInt());
            values.put("server_id", id);
        } else {
            values.put("server_id", id);
        }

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
