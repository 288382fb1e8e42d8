package com.beldario.appid1467.activities;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

/**
 * Starts the ads SDK before the map screen requests its interstitial.
 */
public class AdsInitializer {

    public static void init(Context context) {
        MobileAds.initialize(context);
    }
}
