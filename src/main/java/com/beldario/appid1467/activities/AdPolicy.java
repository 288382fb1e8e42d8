package com.beldario.appid1467.activities;

import android.content.Context;

import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Prefs;

/**
 * Whether ads may be shown: the menu turns them on ("is_show_ads" is "1"), the app gives no
 * offline map access for free ("offline_map_access" is 0), as for the sub screens' ads, and the
 * user has not bought the full version.
 */
public class AdPolicy {

    public static boolean isAdAllowed(Context context) {
        MyPreferencesManager preferences = new MyPreferencesManager(context);
        return preferences.loadStringPreferences("is_show_ads").equals("1")
                && preferences.loadIntPreferences("offline_map_access") == 0
                && !Prefs.isPremium();
    }
}
