/*
 * Decides at launch where the user goes: the offline map screen, the start screen or the app store
 * page. onCreate starts the ad SDK and probes a server URL off the main thread. A successful reply
 * leads through the ad-consent request first, while a failure or timeout goes straight to
 * initAndLaunch, and both consent callbacks also end there. initAndLaunch sets up preferences, the
 * app id and the Firebase helper, then parses any ACTION_VIEW link into the shared latitude,
 * longitude, zoom and label fields. Those fields feed the map screen's intent extras and
 * onPairReceived, and the activity finishes right after opening the next screen.
 */
package com.beldario.appid1467.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid1467.binder_module.BinderHelper;
import com.beldario.appid1467.callbacks.EventSender;
import com.beldario.appid1467.callbacks.StringPairListener;
import com.beldario.appid1467.expansion.OfflineMapHelper;
import com.beldario.appid1467.helper.AllInOne;
import com.beldario.appid1467.helper.FirebaseUtil;
import com.beldario.appid1467.helper.FlurryUtil;
import com.beldario.appid1467.helper.GDPR;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Prefs;
import com.beldario.appid1467.helper.Settings;
import com.beldario.appid1467.keys.KeyProvider;
import com.beldario.appid1467.notifications.AlarmHelper;
import com.beldario.appid1467.notifications.NewMapOrDbService;
import com.beldario.appid1467.objects.MyGeoPoint;
import com.beldario.appid1467.services.ConfigService;
import com.beldario.appid1467.start.StartActivity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.fabric.sdk.android.Fabric;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.oscim.core.GeoPoint;

public class SplashActivity extends AppCompatActivity implements StringPairListener, EventSender  {
    /**
     * Preference key under which savePowerDeviceFlag stores true for devices with enough cores and
     * memory.
     */
    public static String POWER_DEVICE_KEY = "is_power_device";

    MyPreferencesManager preferences;

    private BinderHelper mapLauncher;

    /**
     * storePoint fills the coordinates, parseZoom the zoom and parseLabel the label when a link
     * parses; with no link the map screen gets 0, 0, zoom 0 and an empty label.
     */
    private double latitude = 0;
    private double longitude = 0;
    private int zoom = 0;

    private String label = "";
    private String appId = "";
    /**
     * Created in initAndLaunch; logEvent and sendFirebaseEvent dereference it, so neither may run
     * before that method.
     */
    private FirebaseUtil firebase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this);
        checkServerReachable();
    }

    // Asks for ad consent only when the server answers, otherwise starts right away
    private void checkServerReachable(){
        // The probe URL arrives as urls[0] from the executor argument; the thread pool executor
        // keeps the blocking call off the main thread, and onPostExecute hands the result back to
        // it.
        new AsyncTask<String, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(String... urls) {
                // Connect, read and write are each limited to 7 seconds, so an unresponsive server
                // ends in the IOException branch instead of waiting on the client defaults.
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(7L, TimeUnit.SECONDS)
                        .readTimeout(7L, TimeUnit.SECONDS)
                        .writeTimeout(7L, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url(urls[0])
                        .build();
                // Try-with-resources closes the response on every path; only a 2xx status yields
                // true, while an HTTP error status and any IOException, such as a timeout, both
                // yield false.
                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (response.isSuccessful()){
                        return true;
                    }

                } catch (IOException e) {
                    return false;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean isReachable) {
                onResult(isReachable);
            }

            protected void onResult(Boolean isReachable) {
                Log.d("SplashActivity", "onPostExecute");
                // The unreachable path never calls Prefs.setTailorAds, so the tailoring setting is
                // not set on that launch.
                if (isReachable) {
                    requestConsent();
                } else {
                    initAndLaunch();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Settings.getCenterMenuUrl("7"));
    }

    /**
     * Reached from the unreachable branch and from both consent callbacks; it ends by finishing
     * the activity.
     */
    private void initAndLaunch() {
        // Everything below depends on this: mapLauncher, savePowerDeviceFlag and isMapReady all
        // read preferences.
        preferences = new MyPreferencesManager(this);

        Settings settings = new Settings();
        appId = settings.getAppId(this);

        firebase = new FirebaseUtil();

        // An empty value under "sqlite_hash_" plus the app id starts ConfigService and schedules
        // the next-day alarm below, and also makes isMapReady return false, so the start screen
        // opens.
        String hashKey = "sqlite_hash_" + appId;
        String savedVersion = preferences.loadStringPreferences(hashKey);

        mapLauncher = new BinderHelper(preferences);

        // Crash reporting starts here only when Prefs allows analytics.
        if (Prefs.isCanSendAnalytics()) {
            Fabric.with(this, new Crashlytics());
        }

        if (savedVersion.equals("")){
            Intent service = new Intent(this, ConfigService.class);
            startService(service);
            new AlarmHelper(this).scheduleNextDay();
        }

        savePowerDeviceFlag();

        // finish runs right after the next screen is opened, so pressing back from it does not
        // return to the splash.
        launchMapOrStart(savedVersion);
        finish();
    }

    private void requestConsent() {
        String[] publisherIds = {"pub-0000000000000000"};
        final ConsentInformation consentInfo = ConsentInformation.getInstance(this);
        // Both callbacks call initAndLaunch, so the launch proceeds whether or not the consent
        // lookup succeeds.
        consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.d("SplashActivity", "consentStatus: " + consentStatus);
                boolean result;
                // In the EEA, or when the location is unknown, ads are tailored only with explicit
                // PERSONALIZED consent; elsewhere anything but NON_PERSONALIZED counts, so UNKNOWN
                // gives false here but true in the other branch.
                if (consentInfo.isRequestLocationInEeaOrUnknown()) {
                    Log.d("SplashActivity", "User from EU");
                    result = consentStatus == ConsentStatus.PERSONALIZED;
                } else {
                    Log.d("SplashActivity", "User NOT from EU");
                    result = consentStatus != ConsentStatus.NON_PERSONALIZED;
                }
                Prefs.setTailorAds(result);
                GDPR.saveIsUseAnalyticsStatus();

                // Flurry, Firebase Analytics collection and Crashlytics start only when analytics
                // are allowed; otherwise none of them is started in this callback.
                if (Prefs.isCanSendAnalytics()) {
                    FlurryAgent.Builder flurryAgent = new FlurryAgent.Builder()
                            .withLogEnabled(true)
                            .withCaptureUncaughtExceptions(true)
                            .withContinueSessionMillis(10).withLogLevel(Log.VERBOSE);
                    flurryAgent.build(SplashActivity.this, new KeyProvider().getApiKey());

                    FirebaseAnalytics.getInstance(SplashActivity.this).setAnalyticsCollectionEnabled(true);
                    Fabric.with(SplashActivity.this, new Crashlytics());
                }

                initAndLaunch();
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e("SplashActivity", "errorDescription: " + errorDescription);
                initAndLaunch();
            }
        });
    }

    /**
     * Three outcomes: a parsed link inside the region borders and no link at all both open the map
     * or start screen, while a parsed link outside the borders opens the app store; a link no
     * template accepts counts as no link.
     */
    private void launchMapOrStart(String oldVersion){
        // handleViewIntent fills latitude and longitude, which the border checks below read, so it
        // has to run first.
        boolean isHaveScheme = handleViewIntent();
        Log.d("SplashActivity", "isHaveScheme: " + isHaveScheme);
        if (isHaveScheme && mapLauncher.isInsideBorders(latitude, longitude)){
            Log.d("SplashActivity", "isHaveScheme && isPointOnMap");
            openMapOrStartScreen(oldVersion);
        } else if (isHaveScheme && !mapLauncher.isInsideBorders(latitude, longitude)){
            openAppStore();
        } else {
            openMapOrStartScreen(oldVersion);
        }
    }

    private void savePowerDeviceFlag(){
        // Both conditions are required: at least 4 cores and total memory above the threshold. The
        // flag is only ever set to true here and never cleared, so a weaker device keeps whatever
        // was stored before.
        int cores = com.facebook.device.yearclass.DeviceInfo.getNumberOfCPUCores();
        long memory = com.facebook.device.yearclass.DeviceInfo.getTotalMemory(this);
        if (cores >= 4 && memory > 2.62144E06){
            preferences.saveBooleanPreferences(POWER_DEVICE_KEY, true);
        }
    }

    private void openAppStore() {
        AllInOne.openInAppStore("splash");
    }

    private void openMapOrStartScreen(String oldVersion) {
        // Only a complete offline setup reaches the map screen; then the old database file is
        // removed and the update service starts with notifications off before SearchGlActivity
        // receives the link's coordinates, zoom and label.
        if (isMapReady(oldVersion)){
            Log.d("SplashActivity", "All resources inside");
            removeOldDatabase();
            Intent updateServiceIntent = new Intent(this, NewMapOrDbService.class);
            updateServiceIntent.putExtra("show_notifications", false);
            startService(updateServiceIntent);
            Intent intent = new Intent(this, SearchGlActivity.class);
            intent.putExtra("is_need_start_activity", true);
            intent.putExtra("map_trigger", "offline_map");
            intent.putExtra("zoom", zoom);
            intent.putExtra("label", label);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            startActivity(intent);
        } else {
            // Every other case, including each launch with no saved version, opens the start
            // screen.
            Intent startIntent = new Intent(this, StartActivity.class);
            startIntent.putExtra("is_need_easymap_activity", true);
            startActivity(startIntent);
        }
    }

    private boolean handleViewIntent() {
        Intent intent = getIntent();
        // Only ACTION_VIEW intents are parsed; a normal launcher start returns false at once.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            Log.d("SplashActivity", "uri.getSchemeSpecificPart(): " + uri.getSchemeSpecificPart());
            String temp = uri.getSchemeSpecificPart();
            if (temp != null) {
                sendFirebaseEvent("scheme_1");
                if (temp.contains("mapsite.example")) {
                    temp = temp.replace("//www.mapsite.example?", "")
                            .replace("//mapsite.example?", "");
                }

                // For example "//maps.google.com/?q=12.5,23.5?z=15" becomes "?q=12.5,23.5?z=15",
                // which template 4 accepts with zoom 15.
                if (temp.contains("maps.google.com")) {
                    temp = temp.replace("//www.maps.google.com/", "")
                            .replace("//maps.google.com/", "");
                }

                // Removes whitespace, no-break spaces and, because the class also lists it, the
                // '|' character, so "12.5, 23.5" becomes "12.5,23.5".
                temp = temp.replaceAll("[\\s|\\u00A0]+", "");

                GeoPoint point;

                // Templates are tried in order and the first non-null point wins. All patterns are
                // anchored at both ends; templates 1 and 5 fit the same strings, so 1 takes them.
                Log.d("SplashActivity", "Template 0");
                point = parseCoordinates(temp);

                if (point != null) {
                    storePoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 1");
                point = parseQueryWithZoom(temp);
                if (point != null) {
                    storePoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 2");
                point = parseZoomQuery(temp);
                if (point != null) {
                    storePoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 3");
                point = parseSimpleQuery(temp);
                if (point != null) {
                    storePoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 4");
                point = parseQueryOnlyZoom(temp);
                if (point != null) {
                    storePoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 5");
                point = parseLabeledZoomQuery(temp);
                if (point != null) {
                    storePoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 6");
                point = parseZoomFirstQuery(temp);
                if (point != null) {
                    storePoint(point);
                    return true;
                }

                Log.d("SplashActivity", "Template 7");
                point = parseLabeledQuery(temp);
                if (point != null) {
                    storePoint(point);
                    return true;
                }

                // When no template fits, the cleaned string goes to Flurry under "scheme" with key
                // "error" and to Firebase as "scheme_error", and the method falls through to
                // false.
                sendEvent("scheme", "error", temp);
                Log.d("SplashActivity", "Template error: " + temp);

                Bundle params = new Bundle();
                params.putString("value", temp);
                logEvent("scheme_error", params);
            }
        }

        return false;
    }

    private void removeOldDatabase() {
        try {
            // The target file sits in the same directory as user_db.sqlite, under the name
            // Settings returns; any exception is only reported to Flurry, so the launch continues.
            String dbDir = getDatabasePath("user_db.sqlite").getParent();
            String dbName = new Settings().getDbFileNameIfDbNotExisting(this);
            String filePath = dbDir + "/" + dbName;
            File file = new File(filePath);

            // A missing file is not an error, and the result of delete is only logged.
            if (file.exists()) {
                boolean isDeleted = file.delete();
                if (isDeleted) {
                    Log.d(SplashActivity.class.getSimpleName(), "Old db deleted");
                } else {
                    Log.d(SplashActivity.class.getSimpleName(), "Error while deleting old db");
                }
            }
        } catch (Exception e) {
            FlurryUtil.onError(SplashActivity.class.getSimpleName(), "removeOldDatabase", e);
        }
    }

    // 12.345678,23.456789
    private GeoPoint parseCoordinates(String string) {
        // Each part needs a decimal point, so "12,23" fails here, and a pair followed by a query
        // fails because of the end anchor.
        Pattern pattern = Pattern.compile("^-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+$");
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            String result = string.substring(matcher.start(), matcher.end());
            return toGeoPoint(result);
        }
        return null;
    }


    //12.345678,23.456789?q=12.345678,23.456789(Maps%20Test)&z=15
    private GeoPoint parseQueryWithZoom(String string) {
        String regex = "^-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\?q=-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\(.+\\)&z=[0-9]+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            // The class [?q=] first matches the '?' after the leading pair and the greedy run ends
            // at the label's '(', so +3 skips "?q=" and -1 drops "(";
            // "12.3,23.4?q=12.5,23.6(A)&z=15" yields 12.5,23.6, the query pair, with zoom 15 and
            // label "A".
            String regex2 = "[?q=].+[.].+[,].+[.].+[(]";
            Pattern pattern2 = Pattern.compile(regex2);
            Matcher matcher2 = pattern2.matcher(string);
            while (matcher2.find()) {
                parseZoom(string);
                parseLabel(string);
                String result2 = string.substring(matcher2.start() + 3, matcher2.end() - 1);
                return toGeoPoint(result2);
            }
        }
        return null;
    }


    //12.345678,23.456789?z=7
    private GeoPoint parseZoomQuery(String string) {
        String regex = "^-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\?z=[0-9]+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            // For "12.3,23.4?z=7" the greedy match ends at 'z', the last character in [?z], so end
            // - 2 drops "?z" and leaves "12.3,23.4".
            String regex2 = "^.+[.].+[,].+[.].+[?z]";
            Pattern pattern2 = Pattern.compile(regex2);
            Matcher matcher2 = pattern2.matcher(string);
            while (matcher2.find()) {
                parseZoom(string);
                String result = string.substring(matcher2.start(), matcher2.end() - 2);
                return toGeoPoint(result);
            }
        }
        return null;
    }

    //0,0?q=12.345678,23.456789(Label)
    private GeoPoint parseLabeledQuery(String string) {
        Log.d("SplashActivity", "Part 1: " + string);
        // The leading "0,0" is required literally and then ignored; the point comes from the q=
        // pair.
        String regex = "^0,0\\?q=-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\(.+\\)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            String result = string.substring(matcher.start(), matcher.end());
            Log.d("SplashActivity", "Part 2: " + result);
            // For "0,0?q=12.3,23.4(Home)" the match runs from '=' to '(' and the offsets trim
            // both, giving 12.3,23.4 with label "Home".
            String regex2 = "[=].+[.].+[,].+[.].+[(]";
            Pattern pattern2 = Pattern.compile(regex2);
            Matcher matcher2 = pattern2.matcher(string);
            while (matcher2.find()) {
                parseLabel(string);
                String result2 = string.substring(matcher2.start() + 1, matcher2.end() - 1);
                return toGeoPoint(result2);
            }
        }
        return null;
    }

    //0,0?q=12.345678,23.456789
    private GeoPoint parseSimpleQuery(String string) {
        Log.d("SplashActivity", "Part 1: " + string);
        String regex = "^0,0\\?q=-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            String result = string.substring(matcher.start(), matcher.end());
            Log.d("SplashActivity", "Part 2: " + result);
            // With no '(' the match runs from '=' to the end, so only '=' is trimmed; parseLabel
            // finds no parentheses and leaves label unchanged.
            String regex2 = "[=].+[.].+[,].+[.].+";
            Pattern pattern2 = Pattern.compile(regex2);
            Matcher matcher2 = pattern2.matcher(string);
            while (matcher2.find()) {
                parseLabel(string);
                String result2 = string.substring(matcher2.start() + 1, matcher2.end());
                return toGeoPoint(result2);
            }
        }
        return null;
    }

    //?q=12.345678,23.456789?z=15
    private GeoPoint parseQueryOnlyZoom(String string) {
        String regex = "^\\?q=-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\?z=[0-9]+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            // The match runs from '=' to the '?' before z and both ends are trimmed;
            // "?q=12.5,23.5?z=15" gives 12.5,23.5.
            String regex2 = "[=].+[.].+[,].+[.].+[?]";
            Pattern pattern2 = Pattern.compile(regex2);
            Matcher matcher2 = pattern2.matcher(string);
            while (matcher2.find()) {
                parseZoom(string);
                String result2 = string.substring(matcher2.start() + 1, matcher2.end() - 1);
                return toGeoPoint(result2);
            }
        }
        return null;
    }

    //12.345678,23.456789?q=12.345678,23.456789(Coolest%20place%20ever)&z=15
    private GeoPoint parseLabeledZoomQuery(String string) {
        String regex = "^-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\?q=-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\(.+\\)&z=[0-9]+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            // Same extraction as in parseQueryWithZoom, but it starts at '=' and skips one
            // character, so the point again comes from the q= pair.
            String regex2 = "[=].+[.].+[,].+[.].+[(]";
            Pattern pattern2 = Pattern.compile(regex2);
            Matcher matcher2 = pattern2.matcher(string);
            while (matcher2.find()) {
                parseZoom(string);
                parseLabel(string);
                String result2 = string.substring(matcher2.start() + 1, matcher2.end() - 1);
                return toGeoPoint(result2);
            }
        }
        return null;
    }


    //12.345678,23.456789?z=15&q=12.345678,23.456789
    private GeoPoint parseZoomFirstQuery(String string) {
        String regex = "^-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\?z=[0-9]+&q=-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            // The string holds a single '?', so the match ends there and end - 1 yields the
            // leading pair: "12.3,23.4?z=15&q=12.5,23.6" gives 12.3,23.4, not the q= pair.
            String regex2 = "^.+\\..+,.+\\..+\\?";
            Pattern pattern2 = Pattern.compile(regex2);
            Matcher matcher2 = pattern2.matcher(string);
            while (matcher2.find()) {
                parseZoom(string);
                parseLabel(string);
                String result2 = string.substring(matcher2.start(), matcher2.end() - 1);
                return toGeoPoint(result2);
            }
        }
        return null;
    }


    //12.345678,23.456789(2)
    private void parseLabel(String string) {
        // Greedy from the first '(' to the last ')'; the text between is stored without URL
        // decoding, so "(Maps%20Test)" gives "Maps%20Test", and the literal "null" becomes empty.
        String regex = "[(].+[)]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            this.label = string.substring(matcher.start() + 1, matcher.end() - 1);
            if (this.label.equals("null")) {
                this.label = "";
            }
        }
    }

    /**
     * Only latitude and longitude are written here, since each parser has already set zoom and
     * label; each successful parse logs "scheme_2".
     */
    private void storePoint(GeoPoint point) {
        latitude = point.getLatitude();
        longitude = point.getLongitude();
        sendFirebaseEvent("scheme_2");
    }

    /**
     * Reads the last z= value of the string; without one the previous zoom is kept.
     * Digits too large for an int give 0.
     */
    private void parseZoom(String str) {
        String regex =	"z=[0-9]+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        String zoomStr = "";
        while(matcher.find()){
            zoomStr = str.substring(matcher.start(), matcher.end());
            Log.d("SplashActivity", "zoomString = " + zoomStr);
        }
        if (!zoomStr.isEmpty()){
            try {
                // For example "z=15" without its prefix parses to 15.
                zoom = Integer.parseInt(zoomStr.replace("z=", ""));
            } catch(NumberFormatException e){
                zoom = 0;
            }
            Log.d("SplashActivity", "zoom = " + zoom);
        }
    }

    private GeoPoint toGeoPoint(String str) {
        // Splits on commas with optional spaces around them; anything other than exactly two parts
        // returns (0, 0), and a part that fails to parse stays 0, so "12.5,x" gives (12.5, 0).
        List<String> pairs = Arrays.asList(str.split("\\s*,\\s*"));
        double lat = 0, lon = 0;
        if (pairs.size() == 2) {
            try {
                lat = Double.parseDouble(pairs.get(0));
            } catch (NumberFormatException ignored) {

            }
            try {
                lon = Double.parseDouble(pairs.get(1));
            } catch (NumberFormatException ignored) {

            }

        }
        return new GeoPoint(lat, lon);
    }

    private boolean isMapReady(String oldVersion) {
        // Zip status updates are ignored; the helper is used only for its checks.
        OfflineMapHelper offlineMapHelper = new OfflineMapHelper(this, appId, preferences) {
            @Override
            public void updateZipStatus(String status) {

            }
        };
        // Each check runs and logs even when an earlier one failed, so the log shows every missing
        // piece.
        boolean resourceExists = offlineMapHelper.checkIsMapExists();
        if (!resourceExists){
            Log.d("SplashActivity", "No map inside");
        }

        boolean dbExists = offlineMapHelper.isDbExistAndVersionAtLeast(9);
        if (!dbExists){
            Log.d("SplashActivity", "No db or db is old");
        }

        boolean mapFilesValid = offlineMapHelper.checkIsMapFilesValid();
        if (mapFilesValid){
            Log.d("SplashActivity", "Map is valid");
        } else {
            Log.d("SplashActivity", "Map is NOT valid");
        }

        if (oldVersion.isEmpty()){
            Log.d("SplashActivity", "New launch");
        }

        // Ready only with a saved version, map present, database present and map files valid; any
        // one false sends the user to the start screen.
        return !oldVersion.equals("") && resourceExists && dbExists && mapFilesValid;
    }


    public void logEvent(String eventName, Bundle params) {
        firebase.logEvent(eventName, params);
    }

    @Override
    public void sendFirebaseEvent(String eventName) {
        firebase.logEvent(eventName, new Bundle());
    }

    @Override
    public void onPairReceived(String name, String appId) {
        Log.d("SplashActivity", "onFound. Name: " + name + ", appId: " + appId);
        // mapLauncher is set only in initAndLaunch, so a pair arriving earlier is dropped;
        // otherwise the region opens at the stored link point with its zoom and label.
        if (mapLauncher != null){
            MyGeoPoint point = new MyGeoPoint(latitude, longitude, zoom, label);
            mapLauncher.openRegion(this, this, appId, name, point, BinderHelper.ClickSource.Scheme);
        }
    }

    @Override
    public void sendEvent(final String action, final String key, String value) {
        // A null or empty value is replaced by "load"; the Flurry call is posted to the UI thread,
        // and the final params map is what the Runnable captures.
        if (value == null || value.isEmpty()){
            value = "load";
        }
        final Map<String, String> params = new HashMap<>();
        params.put(key, value);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(action, params);
            }
        });
    }

}
