/* Stand-in for Google's Consent SDK ConsentStatus (not served by Maven Central). */
package com.google.ads.consent;

public enum ConsentStatus {
    PERSONALIZED,
    NON_PERSONALIZED,
    UNKNOWN
}
