/*
 * Builds the AdMob request the app loads ads with: a content rating cap, an opt-out of
 * personalised ads, fixed travel keywords and a set of registered test devices.
 */
package com.beldario.appid1467.helper;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdmobUtil {

    /**
     * A fresh request is built on each call, so a change to the tailor-ads preference takes effect
     * at the next ad load.
     */
    public static AdRequest getRequest() {
        Bundle networkExtras = new Bundle();
        // Caps ad content at the PG rating on every request, whatever the personalisation setting.
        networkExtras.putString("max_ad_content_rating", "PG");

        // If tailored ads is not checked non-personalized ads should be served
        if(!Prefs.isTailorAds()){
            networkExtras.putString("npa", "1");
        }

        // The extras bundle reaches the ad only through addNetworkExtrasBundle with the AdMob
        // adapter class; without that call the rating and npa keys would not be sent.
        return new AdRequest.Builder()
                .addTestDevice("EC3104ADF2550DFBE80430DF8A87A901")
                .addTestDevice("BBDF3482153CF1DA4974C4E01B7DC0D5")
                .addTestDevice("CE20BF2A9E06DD2492E7B6D45F366C3B")
                .addTestDevice("50CDF905BCA48C56EC7348B759380F0A")
                .addTestDevice("444A7A75CD3B316255B5E724832FE783")
                .addTestDevice("5F4C49C9E2C4215CB641ED2747826010")
                .addTestDevice("FEE2D0C3A66D29F93520BB7A404111D9")
                .addTestDevice("204BF06F3EBB8268C36C5DA0885B4F0E")
                .addKeyword("travel")
                .addKeyword("maps")
                .addKeyword("navigation")
                .addKeyword("flights")
                .addKeyword("hotels")
                .addKeyword("guide")
                .addKeyword("trip")
                .addNetworkExtrasBundle(AdMobAdapter.class, networkExtras)
                .build();
    }
}
