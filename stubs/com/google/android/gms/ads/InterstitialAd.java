/* Stand-in for the Google Mobile Ads SDK's InterstitialAd (not served by Maven Central): never loads
 * an ad; each load is reported to the listener as failed (no fill) on the main thread. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private static final int ERROR_CODE_NO_FILL = 3;

    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "stand-in: no ad for unit " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    /** Always false: the stand-in never loads an ad. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.w("InterstitialAd", "stand-in: show() called but no ad is loaded");
    }
}
