/*
 * On a broadcast whose action is exactly "stop", turns off the boolean preference stored under
 * SettingsBaseActivity.IS_TLKIT_ON_KEY; other actions and a null intent are only logged.
 */
package com.beldario.appid1467.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1467.activities.SettingsBaseActivity;
import com.beldario.appid1467.helper.MyPreferencesManager;

public class TrackerReceiver extends BroadcastReceiver {
    public TrackerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("TrackerReceiver", "onReceive");

        if (intent != null) {
            String action = intent.getAction();

            // The comparison is exact and case-sensitive, and the false value is persisted through
            // MyPreferencesManager.
            if (action.equals("stop")) {
                new MyPreferencesManager(context).saveBooleanPreferences(SettingsBaseActivity.IS_TLKIT_ON_KEY, false);
            }
        }
    }
}
