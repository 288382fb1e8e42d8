/*
 * Robolectric tests for the update screen's three buttons and its locale. Renew stores a flag and
 * opens the store page with a notification referrer while the screen stays open. Open goes through
 * the splash screen and finishes, and close finishes without starting anything. A second test
 * shows that the language saved in preferences sets the locale of a newly built screen.
 */
package com.beldario.appid1467.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.beldario.appid1467.Device;
import com.beldario.appid1467.R;
import com.beldario.appid1467.helper.MyPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    private final MyPreferencesManager preferences = new MyPreferencesManager(Device.app());

    private UpdateActivity start() {
        return Robolectric.buildActivity(UpdateActivity.class).setup().get();
    }

    @Test
    public void renewOpensTheStoreAndIsRemembered_openGoesThroughSplash_closeFinishes() {
        UpdateActivity activity = start();
        // Renew saves RENEW_CLICKED_PREF and opens the store; the referrer is URL-encoded, so
        // utm_source=notification appears as utm_source%3Dnotification.
        activity.findViewById(R.id.update_button).performClick();
        assertTrue(preferences.loadBooleanPreferences(UpdateActivity.RENEW_CLICKED_PREF));
        Intent store = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.appid1467&referrer=utm_source%3Dnotification", store.getDataString());
        assertFalse(activity.isFinishing());

        // The same instance is reused, so this also shows that open still works after renew.
        activity.findViewById(R.id.update_open).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A fresh instance is built so that close is checked on a screen nothing else has started
        // from.
        activity = start();
        activity.findViewById(R.id.update_close).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theStoredLanguageSetsTheScreensLocale() {
        // With nothing stored the locale is English; after "de" is saved under user_lang_pref, the
        // next instance built uses German.
        assertEquals("en", start().getResources().getConfiguration().getLocales().get(0).getLanguage());
        preferences.saveStringPreferences("user_lang_pref", "de");
        assertEquals("de", start().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
