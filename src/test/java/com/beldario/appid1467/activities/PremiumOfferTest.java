/*
 * Tests the offline map's free-trial counter, the full-version offer and purchase handling through
 * StandInBillingService. setUp marks the app as paid with a default language different from the
 * device's, resets BaseMapActivity's static dialogShown flag by reflection, and binds the billing
 * intent to StandInBillingService; tearDown empties its static OWNED set. Tests then call
 * checkOfflineMapAccess, which counts tries in the COUNTER preference and shows the offer dialog,
 * and read that dialog back as the latest one shown. Because dialogShown and OWNED are static,
 * they are reset around every test.
 */
package com.beldario.appid1467.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.vending.billing.StandInBillingService;
import com.beldario.appid1467.R;
import com.beldario.appid1467.fragment.PremiumFragment;
import com.beldario.appid1467.fragment.ProFragment;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Prefs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The trial of the offline map and routing, the full-version offer and the store's billing. */
@RunWith(RobolectricTestRunner.class)
public class PremiumOfferTest {

    /**
     * Preference key holding how many tries have been used; the tests preset it and read it back.
     */
    private static final String COUNTER = "offline_map_show_calculate_counter";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MyPreferencesManager preferences = new MyPreferencesManager(app);

    @Before
    public void setUp() throws Exception {
        // The menu JSON makes this a paid app whose content language is not the device's.
        preferences.saveStringPreferences("default_lang", "ru");
        preferences.saveStringPreferences("is_app_paid", "1");
        // dialogShown is private and static, so it is reached by reflection and set with a null
        // target.
        Field shown = BaseMapActivity.class.getDeclaredField("dialogShown");
        shown.setAccessible(true);
        shown.set(null, false);
        // The store app answers the billing bind with its service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Robolectric answers bindService for this exact intent with the given component and the
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new StandInBillingService());
    }

    @After
    public void tearDown() {
        // OWNED is static; clearing it keeps a purchase added by one test from showing as owned in
        // the next.
        StandInBillingService.OWNED.clear();
    }

    private SearchGlActivity start() {
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class,
                new Intent(app, SearchGlActivity.class)).setup().get();
        // Runs the tasks the activity posted during setup before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private android.support.v7.app.AlertDialog offer() {
        // The cast throws if the latest dialog is not the support AlertDialog the offer uses.
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theFirstTryShowsTheOfferAndFourTriesLeft() {
        SearchGlActivity activity = start();

        // Trace of the first try: counter 0 to 1, the button offers 5 tries in all, and the toast
        // shows 5 - 1 = 4 left.
        assertTrue(activity.checkOfflineMapAccess("City", 1));
        assertTrue(offer().isShowing());
        assertEquals("Try for free (5)", offer().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("You have 4 tries left", ShadowToast.getTextOfLatestToast());
        assertEquals(1, preferences.loadIntPreferences(COUNTER));
    }

    @Test
    public void afterFiveTriesTheOfferOpensTheFullVersionScreen() throws Exception {
        SearchGlActivity activity = start();
        // While a file named "alert_" plus the app id exists in the folder, access is refused at
        // once; it is deleted before counting tries.
        File alert = new File(new Helper(app).getMobotexFolder() + "alert_" + activity.appId);
        alert.getParentFile().mkdirs();
        alert.createNewFile();
        assertFalse(activity.checkOfflineMapAccess("City", 1));
        assertTrue(alert.delete());

        // Five granted tries take the counter from 0 to 5; the sixth call is refused and the
        // counter stays at 5.
        for (int i = 0; i < 5; i++) {
            assertTrue(activity.checkOfflineMapAccess("City", 1));
        }
        assertEquals("You have 0 tries left", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.checkOfflineMapAccess("City", 1));
        assertEquals(5, preferences.loadIntPreferences(COUNTER));
        // Once the tries are used up, the negative button reads "Cancel" instead of offering a
        // free try.
        assertEquals("Cancel", offer().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Offline routing is offered the full version too, and its panel stays closed.
        activity.openDirectionFragment(false);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The positive button opens ProFragment in the map frame; idling lets that transaction
        // commit.
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ProFragment pro = (ProFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_frame_container);
        assertNotNull(pro);
        ViewPager pager = pro.getView().findViewById(R.id.premium_view_pager);
        // The full-version screen pages through four PremiumFragment pages.
        assertEquals(4, pager.getAdapter().getCount());
        pro.getView().findViewById(R.id.premium_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pro.isAdded());
        // Its pages went with it
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(page -> page instanceof PremiumFragment));
    }

    @Test
    public void buyingFromTheStandInStoreEndsInTheBillingError() {
        SearchGlActivity activity = start();
        // Opens the purchase screen; idling commits it, so premium_buy can be found.
        activity.mapController.prepareForPurchase();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.premium_buy).performClick();
        // The billing error dialog comes up asynchronously; the wait is bounded at 5000.
        assertTrue(com.beldario.appid1467.Device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Billing error: Invalid buy", shadowOf(error).getMessage().toString());

        // The store's cancelled purchase screen ends the same way.
        activity.onActivityResult(1001, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("Billing error: data is not valid", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither error path grants premium.
        assertFalse(Prefs.isPremium());
    }

    @Test
    public void restoringAPaidPurchaseMakesThePremiumAndStopsTheOffer() {
        // The restore finds this product id among those the service reports as owned.
        StandInBillingService.OWNED.add("offline_map_access1467");
        // The counter starts as if every try were used, so a granted access below can only come
        // from premium.
        preferences.saveIntPreferences(COUNTER, 5);
        SearchGlActivity activity = start();
        // One second of looper time lets the restore of owned purchases finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(Prefs.isPremium());
        assertEquals("$2.99", Prefs.getPrice());
        assertEquals(View.GONE, activity.layoutHolder.adsContainer.getVisibility());
        assertTrue(activity.checkOfflineMapAccess("City", 1));
        assertNull(ShadowDialog.getLatestDialog());
        // With premium, access is granted without counting, so the counter stays at 5.
        assertEquals(5, preferences.loadIntPreferences(COUNTER));
    }
}
