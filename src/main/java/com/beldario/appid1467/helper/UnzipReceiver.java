package com.beldario.appid1467.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldario.appid1467.activities.DownloadMapActivity;

import java.io.File;

/**
 * The offline map has been unzipped: the map screen hides its download toolbar and opens the map.
 */
public class UnzipReceiver extends BroadcastReceiver {
    private final DownloadMapActivity activity;

    public UnzipReceiver(DownloadMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.checkDownloadButton();
        String mapPath = activity.getOfflineMapPath();
        if (new File(mapPath).exists()) {
            activity.openMap(mapPath);
        }
    }
}
