package com.beldario.appid1467.helper;

/**
 * Knows the default language of the app's content, which the menu JSON stores as
 * "default_lang".
 */
public class LangHelper {

    private final MyPreferencesManager preferences;

    public LangHelper(MyPreferencesManager preferences) {
        this.preferences = preferences;
    }

    /**
     * True when the code is the content's default language. While no default is known, only ""
     * matches.
     */
    public boolean isLangDefLang(String langCode) {
        return preferences.loadStringPreferences("default_lang").equals(langCode);
    }
}
