/* Stand-in for the Google Mobile Ads SDK's AdListener (not served by Maven Central): empty callbacks
 * for the app to override. */
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
