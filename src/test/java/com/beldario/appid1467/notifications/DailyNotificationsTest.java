/*
 * Exercises the daily alarm chain under Robolectric. AlarmHelper keeps one alarm for the next
 * afternoon, and AlarmReceiver, on its weekday, either posts the upgrade notification or starts
 * NewMapOrDbService and ConfigService. NewMapOrDbService compares the content server's build dates
 * with those saved on the device and notifies about a newer map or database. That notification
 * opens SettingsActivity, whose toggles are then read by the route screen. Tests share the app's
 * preferences and notification manager, and receiveAlarmOnMonday changes the default time zone and
 * locale around each receiver call.
 */
package com.beldario.appid1467.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.beldario.appid1467.Device;
import com.beldario.appid1467.R;
import com.beldario.appid1467.activities.SearchGlActivity;
import com.beldario.appid1467.activities.UpdateActivity;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Prefs;
import com.beldario.appid1467.preferences.DateFormatter;
import com.beldario.appid1467.preferences.SettingsActivity;
import com.beldario.appid1467.receivers.TrackerReceiver;
import com.beldario.appid1467.services.ConfigService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import contentserver.ContentServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DailyNotificationsTest {

    /**
     * The build date, in milliseconds as a string, that the content server reports. Saving it as
     * the device's date makes the device count as current.
     */
    private static final String BUILD_DATE = "1765843200000";

    private final MyPreferencesManager preferences = new MyPreferencesManager(Device.app());
    private final NotificationManager notifications = Device.app().getSystemService(NotificationManager.class);

    @Test
    public void theAlarmIsScheduledOnceForTomorrowBetween1400And1746() {
        // A hundred calls must still leave exactly one scheduled alarm, so each call replaces the
        // alarm instead of adding another.
        for (int i = 0; i < 100; i++) {
            new AlarmHelper(Device.app()).scheduleNextDay();
        }

        ShadowAlarmManager alarms = shadowOf(Device.app().getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmHelper.alarmAction, fired.getAction());
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Both sides are read as DAY_OF_YEAR from Calendar, so the check still holds when tomorrow
        // falls in the next year.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        // Seconds since midnight. The window runs from 14 * 3600 = 50400 to 17 * 3600 + 46 * 60 =
        // 63960.
        int second = at.get(Calendar.HOUR_OF_DAY) * 3600 + at.get(Calendar.MINUTE) * 60 + at.get(Calendar.SECOND);
        assertTrue(second >= 14 * 3600 && second <= 17 * 3600 + 46 * 60);
    }

    /**
     * Runs the alarm as if today were the English locale's day (Monday) plus daysLater: the
     * receiver's Calendar follows the default time zone, so a zone whole days away gives the day.
     */
    private void receiveAlarmOnMonday(int daysLater) {
        int today = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK);
        // Days from today's UTC weekday to the wanted one, folded into -3..3. For example, on a
        // Thursday (5) with daysLater 0: (2 - 5) % 7 = -3, + 7 = 4, % 7 = 4, and since 4 > 3 the
        // shift becomes -3, which lands on Monday.
        int shift = ((Calendar.MONDAY + daysLater - today) % 7 + 7) % 7;
        if (shift > 3) {
            shift -= 7;
        }
        TimeZone zone = TimeZone.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        TimeZone.setDefault(new SimpleTimeZone(shift * 24 * 3600 * 1000, "shifted"));
        try {
            new AlarmReceiver().onReceive(Device.app(), new Intent(AlarmHelper.alarmAction));
        } finally {
            // The zone is restored even if onReceive throws, so later Calendar reads in the test
            // are not shifted. The English locale stays set.
            TimeZone.setDefault(zone);
        }
    }

    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        Intent service;
        // getNextStartedService removes each intent it returns, so every call of this helper lists
        // only the services started since the previous call.
        while ((service = shadowOf(Device.app()).getNextStartedService()) != null) {
            started.add(service.getComponent().getShortClassName());
        }
        return started;
    }

    @Test
    public void onItsWeekdayTheReceiverPostsTheUpgradeNotificationOrStartsTheServices() {
        // On Tuesday the receiver must do nothing at all.
        receiveAlarmOnMonday(1);
        assertTrue(startedServices().isEmpty());
        assertEquals(0, shadowOf(notifications).size());

        boolean notified = false;
        boolean started = false;
        // Monday runs differ in outcome, so the loop repeats up to 60 times until both the
        // notification and the service start have been seen at least once.
        for (int i = 0; i < 60 && !(notified && started); i++) {
            receiveAlarmOnMonday(0);
            List<String> services = startedServices();
            if (!services.isEmpty()) {
                // A run that starts services must start exactly two, NewMapOrDbService before
                // ConfigService.
                assertEquals(2, services.size());
                assertTrue(services.get(0).endsWith("NewMapOrDbService") && services.get(1).endsWith("ConfigService"));
                started = true;
            }
            if (shadowOf(notifications).size() > 0) {
                Notification notification = shadowOf(notifications).getAllNotifications().get(0);
                assertEquals(Device.app().getString(R.string.get_all_offline_world_maps), shadowOf(notification).getContentText());
                Intent target = shadowOf(notification.contentIntent).getSavedIntent();
                assertEquals(UpdateActivity.class.getName(), target.getComponent().getClassName());
                // Clearing here makes the next iteration's count reflect only that run.
                notifications.cancelAll();
                notified = true;
            }
        }
        assertTrue(notified && started);

        // Once renew was clicked, the upgrade notification is not posted again.
        preferences.saveBooleanPreferences(UpdateActivity.RENEW_CLICKED_PREF, true);
        // With the flag set, every one of the ten runs must take the service branch.
        for (int i = 0; i < 10; i++) {
            receiveAlarmOnMonday(0);
            assertEquals(2, startedServices().size());
        }
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Runs the service synchronously through handleIntent and returns the notification on
     * channel_new, or null if there is none. The assertion in the loop fails if a run posts two.
     */
    private Notification runNewMapOrDbService() {
        notifications.cancelAll();
        Robolectric.buildIntentService(NewMapOrDbService.class, new Intent()).create().handleIntent();
        Notification update = null;
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            if (posted.getChannelId().equals("channel_new")) {
                assertEquals(null, update);
                update = posted;
            }
        }
        return update;
    }

    @Test
    public void newMapOrDbServiceReportsANewMapThenANewDatabaseThenNothing() throws Exception {
        // The server is stopped in finally so its port is released even when an assertion fails.
        ContentServer server = Device.startContentServer();
        try {
            // Fresh preferences hold no device map date, so the service reports a new map and
            // stores the server's date under the server key.
            Notification map = runNewMapOrDbService();
            assertEquals(Device.app().getString(R.string.new_offline_map_is_available), shadowOf(map).getContentTitle());
            assertEquals(BUILD_DATE, preferences.loadStringPreferences("map_build_date_v3_server_1467"));

            // The map date now matches the server, while the device database date differs from it,
            // so only the database notification should follow.
            preferences.saveStringPreferences("map_build_date_v3_device_1467", BUILD_DATE);
            preferences.saveStringPreferences("db_build_date_device_1467", "1700000000000");
            Notification db = runNewMapOrDbService();
            assertEquals(Device.app().getString(R.string.new_version_db_is_available), shadowOf(db).getContentTitle());

            // The notification opens the settings screen, which shows the dates.
            Intent target = shadowOf(db.contentIntent).getSavedIntent();
            assertTrue(target.getBooleanExtra("is_from_service", false));
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, target).setup().get();
            String date = new DateFormatter().formatDate(Long.parseLong(BUILD_DATE));
            String shown = ((TextView) settings.findViewById(R.id.settings_map_date)).getText().toString();
            assertTrue(shown, shown.contains(date));
            shown = ((TextView) settings.findViewById(R.id.settings_db_date)).getText().toString();
            // The database date field shows both the device's date and the server's date.
            assertTrue(shown, shown.contains(new DateFormatter().formatDate(1700000000000L)) && shown.contains(date));

            preferences.saveStringPreferences("db_build_date_device_1467", BUILD_DATE);
            // With both device dates equal to the server's, the service posts nothing on
            // channel_new.
            assertEquals(null, runNewMapOrDbService());

            // A setting changed there is what the route screen then reads.
            settings.findViewById(R.id.settings_miles).performClick();
            settings.findViewById(R.id.settings_turn_prompts).performClick();
            assertTrue(Prefs.isMiles() && Prefs.isTurnEnabled());
            SearchGlActivity route = Robolectric.buildActivity(SearchGlActivity.class,
                    new Intent().putExtra("map_trigger", "offline_map")).setup().get();
            // With miles on, a distance of 10 is shown as 6.21 miles (10 × 0.6214 = 6.214, printed
            // with two decimals in the default locale), followed by the mile string.
            route.setDistanceText(10);
            String size = ((TextView) route.findViewById(R.id.map_routing_size)).getText().toString();
            assertTrue(size, size.startsWith(String.format(Locale.getDefault(), "%.2f", 6.21)) && size.endsWith(route.getString(R.string.mile)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theTrackerReceiverTurnsTheTrackerOffOnStop() {
        // Any action other than "stop" leaves the tracker flag as it is.
        preferences.saveBooleanPreferences("is_tlkit_on", true);
        new TrackerReceiver().onReceive(Device.app(), new Intent("other"));
        assertTrue(preferences.loadBooleanPreferences("is_tlkit_on"));
        new TrackerReceiver().onReceive(Device.app(), new Intent("stop"));
        assertFalse(preferences.loadBooleanPreferences("is_tlkit_on"));
    }
}
