package com.beldario.appid1467.start;

import android.content.Context;
import android.util.Log;

import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Loads the central menu JSON of one app id (from assets or from its cached copy), caches it, and
 * copies its fields into the preferences the app reads.
 */
public class JsonMenuLoader {
    private static final String LOG_TAG = "JsonMenuLoader";

    /** Fields stored as String preferences under the same name; they describe the current region. */
    private static final String[] STRING_FIELDS = {
            "map_border_left", "map_border_right", "map_border_top", "map_border_bottom",
            "latitude_center", "longitude_center",
            "offline_map_name", "offline_map_file_size_v3",
            "admob_number", "admob_number_native_offline", "is_show_ads",
            "sqlite_url", "default_lang", "is_app_paid"
    };

    private final Context context;
    private final MyPreferencesManager preferences;
    private final String appId;

    public JsonMenuLoader(Context context, MyPreferencesManager preferences, String appId) {
        this.context = context;
        this.preferences = preferences;
        this.appId = appId;
    }

    /** The menu bundled in assets/menu.json, or null when it is missing or not a JSON object. */
    public JSONObject loadFromAssets() {
        try {
            InputStream in = context.getAssets().open("menu.json");
            String json = IOUtils.toString(in, "UTF-8");
            in.close();
            return parse(json);
        } catch (IOException e) {
            Log.e(LOG_TAG, "loadFromAssets: " + e);
            return null;
        }
    }

    /**
     * Caches the menu for this app id and writes its fields to the preferences, before returning.
     * A null menu changes nothing.
     */
    public void saveJson(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            FileUtils.writeStringToFile(getCacheFile(), json.toJSONString(), "UTF-8");
        } catch (IOException e) {
            Log.e(LOG_TAG, "saveJson: " + e);
        }
        parseMenuJson(json);
    }

    /**
     * Writes the menu's fields to the preferences. Build dates are kept per app id
     * ("db_build_date_server_<appId>", "map_build_date_v3_server_<appId>"), "db_size" is stored as
     * the float "db_size_server", and the other fields under their own names. Fields the menu
     * lacks keep their stored value.
     */
    public void parseMenuJson(JSONObject json) {
        saveString(json, "db_build_date", "db_build_date_server_" + appId);
        saveString(json, "map_build_date_v3", "map_build_date_v3_server_" + appId);
        for (String field : STRING_FIELDS) {
            saveString(json, field, field);
        }

        // DownloadMapActivity uses the stored address as it is, so it is pointed at the server
        // setting here.
        Object mapUrl = json.get("offline_map_url");
        if (mapUrl != null) {
            preferences.saveStringPreferences("offline_map_url", Settings.serverUrl(mapUrl.toString()));
        }

        Object dbSize = json.get("db_size");
        if (dbSize != null) {
            try {
                preferences.saveFloatPreferences("db_size_server", Float.parseFloat(dbSize.toString()));
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "db_size: " + dbSize);
            }
        }

        Object offlineMapAccess = json.get("offline_map_access");
        if (offlineMapAccess != null) {
            try {
                preferences.saveIntPreferences("offline_map_access", (int) Double.parseDouble(offlineMapAccess.toString()));
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "offline_map_access: " + offlineMapAccess);
            }
        }
    }

    /** The menu saveJson cached for this app id, or null when there is none. */
    public JSONObject loadCached() {
        File file = getCacheFile();
        if (!file.exists()) {
            return null;
        }
        try {
            return parse(FileUtils.readFileToString(file, "UTF-8"));
        } catch (IOException e) {
            Log.e(LOG_TAG, "loadCached: " + e);
            return null;
        }
    }

    /** Makes a cached menu the current one by writing its fields to the preferences. */
    public void setCached(JSONObject json) {
        parseMenuJson(json);
    }

    /**
     * The cache file is the one BinderService and ConfigService download the same menu into.
     */
    private File getCacheFile() {
        return new File(context.getFilesDir(), "config2_" + appId + ".json");
    }

    private JSONObject parse(String json) {
        try {
            Object object = new JSONParser().parse(json);
            if (object instanceof JSONObject) {
                return (JSONObject) object;
            }
        } catch (ParseException e) {
            Log.e(LOG_TAG, "parse: " + e);
        }
        return null;
    }

    private void saveString(JSONObject json, String field, String key) {
        Object value = json.get(field);
        if (value != null) {
            preferences.saveStringPreferences(key, value.toString());
        }
    }
}
