/*
 * Counts how often its subclasses' screens are created and, on one creation in five, requests an
 * AdMob interstitial and shows it as soon as it loads. The ad is requested only when the stored
 * "is_show_ads" value is "1" and "offline_map_access" is 0; a failed load is sent as a Flurry
 * "errors" event. onCreate sets the action bar title from the "title" intent extra or from the
 * subclass, and onResume colours the action bar and enables its up button, which finishes the
 * screen. Subclasses supply setTag and setActionBarTitle; setTag runs after myPreferencesManager
 * exists, so it may read preferences.
 */
package com.beldario.appid1467.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.beldario.appid1467.callbacks.EventSender;
import com.beldario.appid1467.helper.AdmobUtil;
import com.beldario.appid1467.helper.FirebaseUtil;
import com.beldario.appid1467.helper.FlurryUtil;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Settings;
import com.beldario.appid1467.helper.SubInterface;
import com.beldario.appid1467.theme.BackgroundColorProvider;

import java.util.HashMap;
import java.util.Map;

public abstract class AdSubActivity extends AppCompatActivity implements EventSender, SubInterface{

    public MyPreferencesManager myPreferencesManager;

    final String LOG_TAG = "SubActivity";
    private InterstitialAd interstitial;

    private int activityCounter = 0;
    private int adsCounter;
    private int isNeedAskRateApp;
    private String tempAdmobNumber = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private String admobNumberForSingleGuide = "YOUR_SINGLE_GUIDE_AD_UNIT_ID";


    /**
     * Called once from onCreate, after the preferences manager is created and before the title and
     * ad logic.
     */
    public abstract void setTag();

    /**
     * Defaults to LOG_TAG until setTag assigns another value.
     */
    public String TAG = LOG_TAG;

    private HashMap<Integer, Object> otherCities = new HashMap<>();
    private FirebaseUtil firebaseUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firebaseUtil = new FirebaseUtil();

        myPreferencesManager = new MyPreferencesManager(this);

        // Must stay after the preferences manager is created, because subclasses may need it here.
        setTag();

        String isShowAds = myPreferencesManager.loadStringPreferences("is_show_ads");
        String admobNumber = myPreferencesManager.loadStringPreferences("admob_number");
        int offlineMapAccess = myPreferencesManager.loadIntPreferences("offline_map_access");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // An explicit "title" extra takes priority; setActionBarTitle runs only when the
                // extra is absent.
                String title = getIntent().getStringExtra("title");
                if (title != null) {
                    actionBar.setTitle(title);
                } else {
                    setActionBarTitle();
                }
            }
        }

        activityCounter = myPreferencesManager.loadIntPreferences("sub_activity_counter");
        isNeedAskRateApp = myPreferencesManager.loadIntPreferences("is_need_ask_rate_app");
        // The same "sub_activity_counter" key is also incremented in PopUpBaseActivity.onCreate,
        // so both count into one stored total.
        activityCounter++;
        myPreferencesManager.saveIntPreferences("sub_activity_counter", activityCounter);

        // A stored 0 is treated as 1. Trace: stored 0 becomes 1, so 2 is saved; stored 4 saves 5;
        // stored 5 requests the ad and saves 1, which gives loaded values 1, 2, 3, 4, 5 per cycle.
        adsCounter = myPreferencesManager.loadIntPreferences("ads_counter");
        if (adsCounter == 0) {
            adsCounter = 1;
        }

        // an interstitial is requested on every fifth screen
        if (adsCounter == 5) {

            if (isShowAds.equals("1") && offlineMapAccess == 0) {
                Log.d(LOG_TAG, "Показ рекламы включен");
                interstitial = new InterstitialAd(this);
                interstitial.setAdUnitId(admobNumber);
                AdRequest adRequest = AdmobUtil.getRequest();
                interstitial.loadAd(adRequest);
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The ad is shown as soon as it loads, unless the screen is being left.
                        if (!isFinishing()) {
                            displayInterstitial();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // The error event value is the app id followed by the AdMob error code,
                        // for example "id: 3".
                        Settings settings = new Settings();
                        String appId = settings.getAppId(AdSubActivity.this);
                        sendEvent("errors", "ad main",
                                appId + ": " + String.valueOf(errorCode));
                    }
                });
            }
            // The counter resets after a fifth screen even when ads are off, so the cycle keeps
            // its length.
            adsCounter = 1;
        } else {
            adsCounter++;
        }
        myPreferencesManager.saveIntPreferences("ads_counter", adsCounter);
    }

    /**
     * Relies on the interstitial created in onCreate; it shows the ad only if loading has
     * completed.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {

                BackgroundColorProvider backgroundColorProvider =
                        new BackgroundColorProvider(this);
                actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColorProvider.getBackgroundColor()));
                actionBar.setDisplayHomeAsUpEnabled(true);

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onResume closes this screen rather than navigating to a
            // parent.
            case android.R.id.home:
                Log.d(LOG_TAG, "home click");
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void sendEvent(final String event, final String key, String value) {
        // A null or empty value is replaced by "load", so every event carries one key with a
        // non-empty value.
        if (value == null || value.isEmpty()) {
            value = "load";
        }
        final Map<String, String> params = new HashMap<>();
        params.put(key, value);
        // The single-entry map is built on the calling thread, but Flurry is called on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(event, params);
            }
        });
    }

    @Override
    public void sendFirebaseEvent(String event) {
        // Firebase events from here always carry an empty parameter bundle.
        firebaseUtil.logEvent(event, new Bundle());
    }

    /**
     * Passes null, so the logged value becomes "load".
     */
    public void sendEvent(String event, String key) {
        sendEvent(event, key, null);
    }

    @Override
    public void loadLeftMenu() {

    }

    @Override
    public abstract void setActionBarTitle();
}
