/*
 * Fetches the center menu JSON for this app id and hands it to JsonMenuLoader. It then compares
 * the stored server and device build dates to decide whether to notify about a newer offline map
 * or database. onCreate creates the NotificationHelper and, from Android O, enters the foreground
 * with a minimal notification. onHandleIntent sets up the preferences, app id and loader that
 * requestConfig and checkForUpdates read, so those two methods must run after it. The map dates
 * are checked first, and the database dates only when the map is current.
 */
package com.beldario.appid1467.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.beldario.appid1467.R;
import com.beldario.appid1467.activities.SplashActivity;
import com.beldario.appid1467.helper.FlurryUtil;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.NotificationHelper;
import com.beldario.appid1467.helper.Settings;
import com.beldario.appid1467.preferences.SettingsActivity;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class NewMapOrDbService extends IntentService {
    /**
     * onHandleIntent overwrites this from the show_notifications extra, which also defaults to
     * true when absent.
     */
    boolean showNotifications = true;
    com.beldario.appid1467.start.JsonMenuLoader configLoader;
    MyPreferencesManager preferences;
    private NotificationHelper notificationHelper;
    /**
     * This stays empty until onHandleIntent loads it. It is the suffix of every preference key
     * read in checkForUpdates.
     */
    private String appId = "";

    public NewMapOrDbService() {
        super("NewMapOrDbService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationHelper = new NotificationHelper(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, SplashActivity.class);
            String channelId = "channel_info";
            String channelName = "Info";
            int notificationPriority = NotificationManager.IMPORTANCE_MIN;
            // AlarmReceiver starts this service with startForegroundService from Android O, and
            // such a service must call startForeground soon after it starts. Doing it here under
            // id 2 meets that requirement before any work begins.
            startForeground(2, notificationHelper.getNotification(getString(R.string.app_name), "", notificationIntent, channelId, channelName, notificationPriority));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showNotifications = intent.getBooleanExtra("show_notifications", true);
        preferences = new MyPreferencesManager(this);
        Settings settings = new Settings();
        appId = settings.getAppId(this);
        configLoader = new com.beldario.appid1467.start.JsonMenuLoader(this, preferences, appId);

        Helper helper = new Helper(this);
        // Without a connection nothing is requested, and checkForUpdates is skipped too, because
        // only requestConfig calls it.
        if (helper.isInternetAvailable()) {
            String url = new Settings().getCenterMenuUrl(appId);
            requestConfig(url);
        }
    }

    private void requestConfig(String url) {
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();

            // The body is read before the success check, so an unsuccessful response is consumed
            // and only a successful one is parsed.
            String menuResult = response.body().string();
            if (response.isSuccessful()) {
                JSONParser jsonParser = new JSONParser();
                Object object = jsonParser.parse(menuResult);
                if (object != null) {
                    // The top-level JSON value is cast to JSONObject, so any other shape fails the
                    // cast.
                    configLoader.parseMenuJson((JSONObject) object);
                }
            }
        } catch (IOException e) {
            FlurryUtil.onError("NewMapOrDbService",
                    "makeRequest IOException", e);
        } catch (ParseException e) {
            FlurryUtil.onError("NewMapOrDbService",
                    "makeRequest ParseException", e);
        }

        // This runs after a successful request and also after a caught IOException or
        // ParseException. It compares whatever build dates the preferences hold at that moment.
        checkForUpdates();
    }

    private void checkForUpdates() {
        String key = "map_build_date_v3_server_" + appId;
        String mapVersionServer = preferences.loadStringPreferences(key);
        key = "map_build_date_v3_device_" + appId;
        String mapVersionDevice = preferences.loadStringPreferences(key);

        boolean isNeedToUpdateMap = false;
        // An empty device date counts as needing an update. Otherwise any difference between the
        // server and device strings triggers the notice.
        if (mapVersionDevice.isEmpty()) {
            isNeedToUpdateMap = true;
        } else {
            isNeedToUpdateMap = !mapVersionServer.equals(mapVersionDevice);
        }

        if (isNeedToUpdateMap) {
            if (showNotifications) {
                showUpdateNotification(getString(R.string.new_offline_map_is_available));
            }
        } else {
            // The database is checked only when the map is current, so each run shows at most one
            // notification.
            key = "db_build_date_server_" + appId;
            String dbBuildDateServer = preferences.loadStringPreferences(key);
            key = "db_build_date_device_" + appId;
            String dbBuildDateDevice = preferences.loadStringPreferences(key);
            boolean isNeedToUpdateDb = false;

            if (dbBuildDateDevice.isEmpty()) {
                isNeedToUpdateDb = true;
            } else {
                isNeedToUpdateDb = !dbBuildDateServer.equals(dbBuildDateDevice);
            }
            if (isNeedToUpdateDb) {
                if (showNotifications) {
                    showUpdateNotification(getString(R.string.new_version_db_is_available));
                }
            }
        }

    }

    private void showUpdateNotification(String needUpdateMessageString) {
        Log.d("NewMapOrDbService", "needUpdateFromService");

        // SettingsActivity receives is_from_service set to true when it is opened from this
        // notification.
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("is_from_service", true);
        String channelId = "channel_new";
        // The channel name uses the new-map string for both map and database notices.
        String channelName = getString(R.string.new_offline_map_is_available);
        // Below API 24 the value stays the default priority; from 24 the channel importance is used.
        int notificationPriority = Notification.PRIORITY_DEFAULT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationPriority = NotificationManager.IMPORTANCE_DEFAULT;
        }
        notificationHelper.createNotification(needUpdateMessageString, getString(R.string.touch_to_renew),
                intent, channelId, channelName, notificationPriority);
    }
}
