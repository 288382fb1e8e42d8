package com.beldario.appid1467.helper;

import com.beldario.appid1467.App;

/**
 * App-wide flags kept in the same preferences as MyPreferencesManager. Keys ending in "_pref"
 * belong to the settings screen.
 */
public class Prefs {

    private static final String PREMIUM_KEY = "is_premium";
    private static final String PRICE_KEY = "premium_price";
    private static final String UUID_KEY = "uuid";
    private static final String TAILOR_ADS_KEY = "tailor_ads_pref";
    private static final String CAN_SEND_ANALYTICS_KEY = "can_send_analytics";
    private static final String ROUTE_TYPE_FOOT_KEY = "route_type_foot";
    private static final String TURN_ENABLED_KEY = "turn_prompts_pref";
    private static final String MILES_KEY = "miles_pref";
    /** Written from the menu JSON by JsonMenuLoader; "1" means the app is a paid one. */
    private static final String APP_PAID_KEY = "is_app_paid";

    private static MyPreferencesManager preferences() {
        return new MyPreferencesManager(App.getContext());
    }

    public static boolean isPremium() {
        return preferences().loadIntPreferences(PREMIUM_KEY) == 1;
    }

    /** 1 = premium bought, 0 = not. */
    public static void setPremium(int premium) {
        preferences().saveIntPreferences(PREMIUM_KEY, premium);
    }

    /** The store price of premium, "" when unknown. */
    public static String getPrice() {
        return preferences().loadStringPreferences(PRICE_KEY);
    }

    public static void savePrice(String price) {
        preferences().saveStringPreferences(PRICE_KEY, price);
    }

    /** The install UUID, "" until one is set. */
    public static String getUUID() {
        return preferences().loadStringPreferences(UUID_KEY);
    }

    public static void setUUID(String uuid) {
        preferences().saveStringPreferences(UUID_KEY, uuid);
    }

    /** True when the user agreed to personalised ads. */
    public static boolean isTailorAds() {
        return preferences().loadBooleanPreferences(TAILOR_ADS_KEY);
    }

    public static void setTailorAds(boolean tailorAds) {
        preferences().saveBooleanPreferences(TAILOR_ADS_KEY, tailorAds);
    }

    /** Written by GDPR.saveIsUseAnalyticsStatus. */
    public static boolean isCanSendAnalytics() {
        return preferences().loadBooleanPreferences(CAN_SEND_ANALYTICS_KEY);
    }

    static void setCanSendAnalytics(boolean canSend) {
        preferences().saveBooleanPreferences(CAN_SEND_ANALYTICS_KEY, canSend);
    }

    /** True for walking routes, false for car routes (the default). */
    public static boolean isRouteTypeFoot() {
        return preferences().loadBooleanPreferences(ROUTE_TYPE_FOOT_KEY);
    }

    public static void setRouteType(boolean foot) {
        preferences().saveBooleanPreferences(ROUTE_TYPE_FOOT_KEY, foot);
    }

    /** Turn-by-turn prompts, set on the settings screen. */
    public static boolean isTurnEnabled() {
        return preferences().loadBooleanPreferences(TURN_ENABLED_KEY);
    }

    public static void setTurnEnabled(boolean enabled) {
        preferences().saveBooleanPreferences(TURN_ENABLED_KEY, enabled);
    }

    /** Distances in miles instead of kilometres, set on the settings screen. */
    public static boolean isMiles() {
        return preferences().loadBooleanPreferences(MILES_KEY);
    }

    public static void setMiles(boolean miles) {
        preferences().saveBooleanPreferences(MILES_KEY, miles);
    }

    public static boolean isAppPaid() {
        return preferences().loadStringPreferences(APP_PAID_KEY).equals("1");
    }
}
