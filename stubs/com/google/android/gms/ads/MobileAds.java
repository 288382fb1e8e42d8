/* Stand-in for the Google Mobile Ads SDK's MobileAds (not served by Maven Central): never loads an ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    private MobileAds() {
    }

    /** Only logs: there is no ad service to start. */
    public static void initialize(Context context) {
        Log.i("MobileAds", "stand-in initialized; no ads will be served");
    }
}
