/*
 * Schedules one wake-up alarm for the next day at a random afternoon time. The alarm is delivered
 * as a broadcast with alarmAction to AlarmReceiver. Because the PendingIntent always uses the same
 * request code with FLAG_UPDATE_CURRENT, each call replaces the pending alarm rather than adding a
 * second one. KitKat and later use setExact, while older versions use set.
 */
package com.beldario.appid1467.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class AlarmHelper {
    public static String alarmAction = "com.beldario.alarm_action";

    private final String logTag = "AlarmHelper";
    private final int requestCode = 146;
    private AlarmManager alarmManager;
    private Context context;

    public AlarmHelper(Context context) {
        Log.d(logTag, "Constructor call");
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.context = context;
    }

    private PendingIntent createPendingIntent() {
        Intent intentAlarm = new Intent(context, AlarmReceiver.class);
        intentAlarm.setAction(alarmAction);
        return PendingIntent.getBroadcast(context, requestCode, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Calendar createNextDayCalendar() {
        Calendar calNow = Calendar.getInstance();
        // randomInRange includes both ends, so hours run from 14 to 17, minutes from 0 to 45 and
        // seconds from 0 to 60. A lenient Calendar rolls 60 seconds into the next minute.
        calNow.set(Calendar.HOUR_OF_DAY, randomInRange(14, 17));
        calNow.set(Calendar.MINUTE, randomInRange(0, 45));
        calNow.set(Calendar.SECOND, randomInRange(0, 60));
        // Adding to DAY_OF_WEEK moves the date forward one day, rolling over the month or year
        // when needed.
        calNow.add(Calendar.DAY_OF_WEEK, 1);
        return calNow;
    }

    public void scheduleNextDay() {
        Log.d(logTag, "setNextDayTask call");

        Calendar calendar = createNextDayCalendar();

        PendingIntent pendingIntent = createPendingIntent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            scheduleExact(alarmManager, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
        Log.d(logTag, "Set alarm at: " + calendar.get(Calendar.HOUR_OF_DAY) + ":" +
                calendar.get(Calendar.MINUTE) + ", " + calendar.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * setExact exists only from KitKat. Keeping the call in this annotated method lets it compile
     * for older targets, and it is reached only after the SDK check.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void scheduleExact(AlarmManager alarmManager, long timeInMillis, PendingIntent pendingIntent) {
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
    }

    private int randomInRange(int min, int max) {
        Random rn = new Random();
        // The range includes max. For example, randomInRange(14, 17) gives a range of 4,
        // nextInt(4) yields 0 to 3, and adding 14 gives 14 to 17.
        int range = max - min + 1;
        return rn.nextInt(range) + min;
    }

}
