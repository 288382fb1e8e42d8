/*
 * Adapts the MapBinderActivity base class to this app. It supplies the database file, map folder
 * and background color, and routes analytics to Flurry and Firebase. It provides locations from a
 * MyLocationManager whose updates follow the activity lifecycle, and passes a selected region to
 * BinderHelper.openRegion.
 */
package com.beldario.appid1467.binder_module;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.beldario.appid1467.callbacks.EventSender;
import com.beldario.appid1467.helper.FirebaseUtil;
import com.beldario.appid1467.helper.FlurryUtil;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.MyContextWrapper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Settings;
import com.beldario.appid1467.map_module.MyLocationManager;
import com.beldario.appid1467.theme.BackgroundColorProvider;
import com.beldario.mapbinder.MapBinderActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RegionBindActivity extends MapBinderActivity implements EventSender {
    private MyLocationManager locationManager;
    private FirebaseUtil firebaseUtil;
    private MyPreferencesManager preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The database file, map folder, preferences and background color are all set before
        // super.onCreate, so they are in place when the base class's onCreate runs.
        String mapFolder = new Helper(this).getMobotexFolder();

        String DB_NAME = new Settings().getDbFileName(this, "binder");
        String databasesDir = this.getDatabasePath("user_db.sqlite").getParent();
        String dbPath;
        // A name that Settings.isDbPath accepts is used as is. Otherwise it is joined to the app's
        // databases directory, which is found through user_db.sqlite's parent. Example:
        // "binder.sqlite" becomes "<databases dir>/binder.sqlite".
        if(Settings.isDbPath(DB_NAME)){
            dbPath = DB_NAME;
        } else {
            dbPath = databasesDir + "/" + DB_NAME;
        }

        setDatabaseFile(new File(dbPath));
        setMapFolder(mapFolder);
        preferences = new MyPreferencesManager(this);
        backgroundColor = new BackgroundColorProvider(this).getBackgroundColor();
        firebaseUtil = new FirebaseUtil();
        super.onCreate(savedInstanceState);
        // Created after the base onCreate. The lifecycle methods and getLocation check it for
        // null.
        locationManager = new MyLocationManager(this, "");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so preferences must be built here from newBase.
        // onCreate later replaces them. A non-empty "user_lang_pref" wraps the context in that
        // language.
        preferences = new MyPreferencesManager(newBase);
        String lang = preferences.loadStringPreferences("user_lang_pref");
        if(!lang.isEmpty()){
            super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void logEvent(final String category, final String action, String label) {
        // A null or empty label becomes "load". The action-to-label pair is logged under the
        // category on the UI thread. Example: ("region", "map click", null) logs {"map click":
        // "load"} under "region".
        if(label == null || label.isEmpty()){
            label = "load";
        }

        final Map<String, String> params = new HashMap<>();
        params.put(action, label);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(category, params);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Log.d("RegionBindActivity", "home click");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isRegionAvailable(String region) {
        // Every region is reported as available.
        return true;
    }

    @Override
    public String getAppId() {
        return new Settings().getAppId(this);
    }

    @Override
    public void onResume() {
        // Location updates run only while the activity is resumed. They stop in onPause, and the
        // client is disconnected in onStop.
        super.onResume();
        if(locationManager != null){
            locationManager.startPeriodicUpdates();
        }

    }

    @Override
    protected void logFirebaseEvent(String eventName) {
        firebaseUtil.logEvent(eventName, new Bundle());
    }

    @Override
    public void onRegionSelected(String region, String name) {

        // A new helper per selection reloads the borders from preferences. No geo point is passed,
        // and the BinderModule source is sent as "item click".
        BinderHelper helper = new BinderHelper(preferences);
        helper.openRegion(this, this, region, name, null, BinderHelper.ClickSource.BinderModule);

    }

    @Override
    protected Location getLocation() {
        if (locationManager != null) {
            return locationManager.getLocation();
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationManager != null) {
            locationManager.stopPeriodicUpdates();
        }

    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
        if(locationManager != null){
            locationManager.disconnectClient();
        }
    }

    @Override
    public void sendEvent(String screenName, String eventName, String label) {
        // Routing through logEvent gives events from BinderHelper the same "load" default for an
        // empty label.
        logEvent(screenName, eventName, label);
    }

    @Override
    public void sendFirebaseEvent(String event) {
        firebaseUtil.logEvent(event, new Bundle());
    }
}
