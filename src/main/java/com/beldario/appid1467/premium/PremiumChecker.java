/*
 * Decides whether to offer the premium purchase. The offer first requires a non-premium, paid app
 * whose device language is not the default language. After that, it also needs either a counter of
 * at least five or an alert file for this app id in the app's folder.
 */
package com.beldario.appid1467.premium;

import android.content.Context;

import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.LangHelper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Prefs;
import com.beldario.appid1467.helper.Settings;

import java.io.File;
import java.util.Locale;

public class PremiumChecker {

    /**
     * Reads the device language code from the default Locale and returns false as soon as any
     * disqualifying check matches.
     */
    public boolean isLanguageOfferEligible(LangHelper langHelper) {
        String langCode = Locale.getDefault()
                .getLanguage();
        boolean isPremium = Prefs.isPremium();

        if (isPremium) {
            // Already purchased
            return false;
        }

        if (langHelper.isLangDefLang(langCode)) {
            // Device language is the default language
            return false;
        }

        // Unpaid installs never qualify for the offer.
        if (!Prefs.isAppPaid()) {
            return false;
        }

        if (langHelper.isLangDefLang("")) {
            return false;
        }

        return true;
    }

    public boolean shouldShowOfferDialog(Context context,
                                         MyPreferencesManager prefsManager,
                                         LangHelper langHelper) {
        // The alert file is looked up before the language check, so the lookup runs even when its
        // result is not used.
        boolean isOfferEnableByAlertFile = hasAlertFile(context);
        boolean isOfferEnableByLang = isLanguageOfferEligible(langHelper);
        if (!isOfferEnableByLang) {
            return false;
        }

        // For example, with language eligibility met, 3 attempts and no alert file return false. 3
        // attempts with an alert file, or 5 or more attempts, return true.
        int attempts = prefsManager.loadIntPreferences("offline_map_show_calculate_counter");
        if (attempts < 5 && !isOfferEnableByAlertFile) {
            return false;
        }

        return true;
    }

    public boolean hasAlertFile(Context context){
        Settings sets = new Settings();
        String appId = sets.getAppId(context);
        // An empty app id skips the file lookup and counts as no alert file.
        if (appId.isEmpty()) {
            return false;
        }
        Helper helper = new Helper(context);
        String mobotexFolder = helper.getMobotexFolder();
        // The folder string is joined without a separator, so it must already end with one for the
        // file to sit inside the folder.
        String alertFile = mobotexFolder + "alert_" + appId;

        File f = new File(alertFile);
        if (!f.exists()) {
            return false;
        }

        return true;
    }
}
