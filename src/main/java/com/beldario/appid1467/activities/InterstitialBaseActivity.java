/*
 * Loads one interstitial ad while the activity is created, using the ad unit id stored in
 * preferences under "admob_number", and shows it when the MapController callback asks. The ad is
 * shown only when the ad policy permits it and loading has finished, so the load in onCreate has
 * to happen before any showInterstitial call.
 */
package com.beldario.appid1467.activities;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.beldario.appid1467.callbacks.MapController;
import com.beldario.appid1467.helper.AdmobUtil;

public abstract class InterstitialBaseActivity extends DirectionsBaseActivity implements MapController{
    public static String BANNER_TAG = "banner_tag";
    public static String hashKey = "066580bd4b3a7578d1640b7df6000998184f82aca3c5a563";

    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdsInitializer.init(this);
        billingHelper.setListener(this);
        loadInterstitialAd();
    }

    private void loadInterstitialAd(){
        String adUnitId = preferencesManager.loadStringPreferences("admob_number");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(adUnitId);
        AdRequest adRequest = AdmobUtil.getRequest();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void showInterstitial() {
        boolean isAd = AdPolicy.isAdAllowed(this);
        // A call made before loading completes does nothing, and this class loads one ad only, so
        // no new ad is requested here after it is shown.
        if (isAd && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
