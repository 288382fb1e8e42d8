/* Stand-in for the Google Mobile Ads SDK's AdMobAdapter (not served by Maven Central): an empty
 * class, used only as the key for network extras in an AdRequest. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
