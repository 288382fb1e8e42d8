/*
 * Gives GraphHopper the turn texts through its Translation interface, looked up by key in a fixed
 * table of string resources. tr formats a single text with its parameters, asMap gives every text
 * unformatted, and the locale and language come from the context's current configuration, so they
 * follow the language the app's resources are shown in.
 */
package com.beldario.appid1467.helper;

import android.content.Context;

import com.beldario.appid1467.R;
import com.graphhopper.util.Translation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * GraphHopper's turn texts taken from the app's strings, so the navigator shows and speaks them
 * in the app's language. A key without a string comes back as the key itself, as GraphHopper's own
 * translations do.
 */
public class DirectionsLang implements Translation {

    /**
     * Fixed at class load and only read afterwards; each key that GraphHopper passes to tr is
     * mapped to one string resource.
     */
    private static final Map<String, Integer> KEYS = new LinkedHashMap<>();

    static {
        KEYS.put("continue", R.string.directions_continue);
        KEYS.put("continue_onto", R.string.directions_continue_onto);
        KEYS.put("turn_onto", R.string.directions_turn_onto);
        KEYS.put("turn_left", R.string.directions_turn_left);
        KEYS.put("turn_right", R.string.directions_turn_right);
        KEYS.put("turn_slight_left", R.string.directions_turn_slight_left);
        KEYS.put("turn_slight_right", R.string.directions_turn_slight_right);
        KEYS.put("turn_sharp_left", R.string.directions_turn_sharp_left);
        KEYS.put("turn_sharp_right", R.string.directions_turn_sharp_right);
        KEYS.put("keep_left", R.string.directions_keep_left);
        KEYS.put("keep_right", R.string.directions_keep_right);
        KEYS.put("u_turn", R.string.directions_u_turn);
        KEYS.put("unknown", R.string.directions_unknown);
        KEYS.put("finish", R.string.directions_finish);
        KEYS.put("stopover", R.string.directions_stopover);
        KEYS.put("roundabout_enter", R.string.directions_roundabout_enter);
        KEYS.put("roundabout_exit", R.string.directions_roundabout_exit);
        KEYS.put("roundabout_exit_onto", R.string.directions_roundabout_exit_onto);
    }

    private final Context context;

    public DirectionsLang(Context context) {
        this.context = context;
    }

    @Override
    public String tr(String key, Object... params) {
        Integer id = KEYS.get(key);
        if (id == null) {
            // Unlisted keys come back unchanged, e.g. tr("depart") returns "depart".
            return key;
        }
        // The parameters fill the string's format placeholders, as String.format does, so a string
        // with %1$s gets the first parameter, such as a street name.
        return context.getString(id, params);
    }

    @Override
    public Map<String, String> asMap() {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, Integer> entry : KEYS.entrySet()) {
            // Read without arguments, so any placeholders stay in the texts as written.
            map.put(entry.getKey(), context.getString(entry.getValue()));
        }
        return map;
    }

    @Override
    public Locale getLocale() {
        // Read on each call, so it follows a change of the configuration.
        return context.getResources().getConfiguration().locale;
    }

    @Override
    public String getLanguage() {
        return getLocale().getLanguage();
    }
}
