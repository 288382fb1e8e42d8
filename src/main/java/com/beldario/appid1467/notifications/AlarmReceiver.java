/*
 * Handles the daily alarm and the boot, reboot and package-replaced broadcasts. Each of these
 * first reschedules the next day's alarm through AlarmHelper, which keeps the daily cycle going,
 * and then sends an analytics event with the location permission state. On one weekday, chosen by
 * device language, it sends a second event. It then either starts NewMapOrDbService and
 * ConfigService, or posts an upgrade notification. The notification is posted only on a random
 * half of those days and only if the renew button in UpdateActivity was never clicked; otherwise
 * the services are started.
 */
package com.beldario.appid1467.notifications;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid1467.R;
import com.beldario.appid1467.activities.SplashActivity;
import com.beldario.appid1467.activities.UpdateActivity;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.NotificationHelper;
import com.beldario.appid1467.helper.Settings;
import com.beldario.appid1467.services.ConfigService;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {
    private static String updateChannelId = "channel_update";
    final String logTag = "AlarmReceiver";
    final int alarmRequestCode = 45323;
    final int jobId = 3444;

    AlarmHelper alarmHelper;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(logTag, "action: " + action);

        // The alarm and every boot or package-replaced action share one path. This puts the alarm
        // back after a reboot, since the system clears alarms on reboot.
        if (AlarmHelper.alarmAction.equals(action)
                || action.equals(Intent.ACTION_BOOT_COMPLETED)
                || action.equals("android.intent.action.QUICKBOOT_POWERON")
                || action.equals("android.intent.action.REBOOT")
                || action.equals("android.intent.action.MY_PACKAGE_REPLACED")) {

            alarmHelper = new AlarmHelper(context);
            alarmHelper.scheduleNextDay();

            Tracker tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker("UA-00000000-0");
            String appId = new Settings().getAppId(context);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Gps")
                    .setAction("status: " + hasLocationPermission(context))
                    .setLabel(appId)
                    .build());

            Log.d(logTag, "Point");

            // The target weekday defaults to Wednesday; English sets Monday and Russian sets
            // Tuesday. For example, an English device on a Monday enters the block below. On any
            // other day only the reschedule and the first event happen.
            int day = Calendar.WEDNESDAY;
            Calendar calendar = Calendar.getInstance();
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            if (Locale.getDefault().getLanguage().equals("en")) {
                day = Calendar.MONDAY;
            } else if (Locale.getDefault().getLanguage().equals("ru")) {
                day = Calendar.TUESDAY;
            }

            MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
            NotificationHelper notificationHelper = new NotificationHelper(context);

            if (dayOfWeek == day) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Power devices")
                        .setAction("is power: " + myPreferencesManager.loadBooleanPreferences(SplashActivity.POWER_DEVICE_KEY))
                        .setLabel("is tablet: " + context.getResources().getBoolean(R.bool.isTablet))
                        .build());
                Random random = new Random();
                // nextBoolean sends roughly half of the target-day runs to the services and the
                // rest to the notification branch.
                if (random.nextBoolean()) {
                    Log.d(logTag, "NewMapOrDbService");

                    startServiceCompat(context, NewMapOrDbService.class);
                    startServiceCompat(context, ConfigService.class);
                } else {
                    Log.d(logTag, "UpdateActivity");
                    boolean downloadClicked = myPreferencesManager.loadBooleanPreferences(UpdateActivity.RENEW_CLICKED_PREF);
                    if (!downloadClicked) {
                        // From API 24 the priority value is replaced with the NotificationManager
                        // importance constant before it is passed to NotificationHelper.
                        int versionPriority = Notification.PRIORITY_DEFAULT;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            versionPriority = NotificationManager.IMPORTANCE_DEFAULT;
                        }

                        notificationHelper.createNotification
                                (context.getString(R.string.app_name),
                                        context.getString(R.string.get_all_offline_world_maps)
                                        , new Intent(context, UpdateActivity.class),
                                        updateChannelId, "Full version upgrade", versionPriority);
                    } else {
                        startServiceCompat(context, NewMapOrDbService.class);
                        startServiceCompat(context, ConfigService.class);
                    }

                }
            }
        }
    }

    /**
     * From Android O a service started in the background must be started as a foreground service.
     * NewMapOrDbService meets this by calling startForeground in its onCreate.
     */
    private void startServiceCompat(Context context, Class<?> serviceClass) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, serviceClass));
        } else {
            context.startService(new Intent(context, serviceClass));
        }
    }

    /**
     * Before API 23, permissions are granted at install time, so the check is skipped and true is
     * reported.
     */
    private boolean hasLocationPermission(Context context) {
        boolean fineLocationGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int fineLocationPermissionState = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            fineLocationGranted = fineLocationPermissionState == PackageManager.PERMISSION_GRANTED;
        }
        return fineLocationGranted;
    }

}
