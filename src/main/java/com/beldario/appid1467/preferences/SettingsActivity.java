/*
 * Builds the whole screen in onCreate from values stored in preferences, through the
 * myPreferencesManager and Prefs helpers. Build-date keys are formed as prefix + "device_" or
 * "server_" + app id. Each update button is shown only when those two stored values differ. A
 * language choice is saved to user_lang_pref and takes effect through attachBaseContext when
 * recreate builds the activity again.
 */
package com.beldario.appid1467.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldario.appid1467.R;
import com.beldario.appid1467.activities.AdSubActivity;
import com.beldario.appid1467.activities.SearchGlActivity;
import com.beldario.appid1467.helper.MyContextWrapper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Prefs;
import com.beldario.appid1467.helper.Settings;
import com.beldario.appid1467.start.StartActivity;

import java.util.Arrays;
import java.util.Locale;

/**
 * Settings the app reads: turn prompts, miles and the language, and the build dates of the
 * installed map and database next to the newest ones on the server, with a button to install
 * each one the server has newer.
 */
public class SettingsActivity extends AdSubActivity {

    /** "" keeps the system language; the others are the languages the content is made in. */
    private static final String[] LANGUAGES = {"", "en", "de", "es", "fr", "it", "ja", "ko", "pt", "ru", "zh"};

    /**
     * attachBaseContext runs before onCreate, so the locale has to be applied here for resources
     * to load in the chosen language; an empty preference keeps the system context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        String lang = new MyPreferencesManager(newBase).loadStringPreferences("user_lang_pref");
        super.attachBaseContext(lang.isEmpty() ? newBase : MyContextWrapper.wrap(newBase, lang));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // The event is sent only when the intent marks that the screen was opened from the
        // service.
        if (getIntent().getBooleanExtra("is_from_service", false)) {
            sendEvent("settings", "open", "notification");
        }

        // Dates are stored per app id, so each app reads only its own map and database dates.
        String appId = new Settings().getAppId(this);
        ((TextView) findViewById(R.id.settings_map_date)).setText(getString(R.string.settings_map_date,
                formatDate("map_build_date_v3_device_" + appId), formatDate("map_build_date_v3_server_" + appId)));
        ((TextView) findViewById(R.id.settings_db_date)).setText(getString(R.string.settings_db_date,
                formatDate("db_build_date_device_" + appId), formatDate("db_build_date_server_" + appId)));
        // The map screen offers the newer map's download; the start flow downloads the database.
        showIfNewer(R.id.settings_map_update, "map_build_date_v3_", appId).setOnClickListener(view -> startActivity(
                new Intent(this, SearchGlActivity.class).putExtra("map_trigger", "offline_map").putExtra("update_map", true)));
        // The update flag is saved before StartActivity opens, so the start flow finds it set when
        // it begins.
        showIfNewer(R.id.settings_db_update, "db_build_date_", appId).setOnClickListener(view -> {
            myPreferencesManager.saveIntPreferences("is_db_need_update", 1);
            startActivity(new Intent(this, StartActivity.class));
        });

        CheckBox turnPrompts = (CheckBox) findViewById(R.id.settings_turn_prompts);
        // Each checkbox starts from the stored Prefs value and writes every change back at once.
        turnPrompts.setChecked(Prefs.isTurnEnabled());
        turnPrompts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                Prefs.setTurnEnabled(checked);
            }
        });
        CheckBox miles = (CheckBox) findViewById(R.id.settings_miles);
        miles.setChecked(Prefs.isMiles());
        miles.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                Prefs.setMiles(checked);
            }
        });

        // Entry 0 is the localized "system language" label; each other entry is the language's
        // name in that language, for example "de" shows as "Deutsch".
        String[] names = new String[LANGUAGES.length];
        names[0] = getString(R.string.settings_system_language);
        for (int i = 1; i < LANGUAGES.length; i++) {
            names[i] = new Locale(LANGUAGES[i]).getDisplayLanguage(new Locale(LANGUAGES[i]));
        }
        Spinner language = (Spinner) findViewById(R.id.settings_language);
        language.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        // Read once here; after recreate the new instance reads the newly saved value.
        final String current = myPreferencesManager.loadStringPreferences("user_lang_pref");
        // The position is the stored code's index in LANGUAGES, for example "fr" gives 4; false
        // skips the selection animation.
        language.setSelection(Arrays.asList(LANGUAGES).indexOf(current), false);
        language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A Spinner reports its initial selection to the listener, so this check keeps
                // that first call from saving again and recreating in a loop.
                if (!LANGUAGES[position].equals(current)) {
                    myPreferencesManager.saveStringPreferences("user_lang_pref", LANGUAGES[position]);
                    // recreate builds a new instance, whose attachBaseContext applies the saved
                    // language.
                    recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** A build date stored as milliseconds, as text; "" while none is stored. */
    private String formatDate(String key) {
        String date = myPreferencesManager.loadStringPreferences(key);
        // The stored text must parse as a long of milliseconds, or parseLong throws.
        return date.isEmpty() ? "" : new DateFormatter().formatDate(Long.parseLong(date));
    }

    /** The update button, shown while the server's build date differs from the installed one. */
    private View showIfNewer(int id, String prefix, String appId) {
        String server = myPreferencesManager.loadStringPreferences(prefix + "server_" + appId);
        View button = findViewById(id);
        // Example: server "2000" and device "" differ, so the button shows; equal values or an
        // empty server value leave the visibility as the layout sets it.
        if (!server.isEmpty() && !server.equals(myPreferencesManager.loadStringPreferences(prefix + "device_" + appId))) {
            button.setVisibility(View.VISIBLE);
        }
        return button;
    }

    @Override
    public void setTag() {
        TAG = "SettingsActivity";
    }

    @Override
    public void setActionBarTitle() {
        getSupportActionBar().setTitle(R.string.settings_title);
    }
}
