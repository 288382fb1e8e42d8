package com.beldario.appid1467.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes the app's settings. Everything lives in the default SharedPreferences, the same
 * file the settings screen and the static helpers use, so a key written here is seen by all of
 * them.
 */
public class MyPreferencesManager {

    private final SharedPreferences preferences;

    public MyPreferencesManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Returns "" for an absent key, never null. */
    public String loadStringPreferences(String key) {
        return preferences.getString(key, "");
    }

    public void saveStringPreferences(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** Returns 0 for an absent key. */
    public int loadIntPreferences(String key) {
        return preferences.getInt(key, 0);
    }

    public void saveIntPreferences(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /** Returns false for an absent key. */
    public boolean loadBooleanPreferences(String key) {
        return preferences.getBoolean(key, false);
    }

    public void saveBooleanPreferences(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /** Returns 0 for an absent key. */
    public float loadFloatPreferences(String key) {
        return preferences.getFloat(key, 0f);
    }

    public void saveFloatPreferences(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    /**
     * Returns null for an absent key. The set is a copy, so the caller may change it and save it
     * back; changing the stored instance itself would not be written out.
     */
    public Set<String> loadStringSet(String key) {
        Set<String> set = preferences.getStringSet(key, null);
        if (set == null) {
            return null;
        }
        return new HashSet<>(set);
    }

    public void saveStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }

    /** Returns the object stored as JSON under the key, or null when the key is absent. */
    public Object loadSerializable(String key, Class<?> type) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, type);
    }

    /** Stores the object as JSON. */
    public void saveSerializable(String key, Serializable value) {
        preferences.edit().putString(key, new Gson().toJson(value)).apply();
    }
}
