package com.beldario.appid1467.helper;

/**
 * Consent-derived settings.
 */
public class GDPR {

    /**
     * Analytics may be sent only when the user agreed to personalised ads; call it after
     * Prefs.setTailorAds.
     */
    public static void saveIsUseAnalyticsStatus() {
        Prefs.setCanSendAnalytics(Prefs.isTailorAds());
    }
}
