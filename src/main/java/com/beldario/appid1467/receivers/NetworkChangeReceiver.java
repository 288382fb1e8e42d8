/*
 * Broadcast receiver whose onReceive is empty, so any broadcast delivered to it is accepted and
 * ignored.
 */
package com.beldario.appid1467.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public NetworkChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
