package com.beldario.appid1467.map_module;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldario.appid1467.activities.DownloadMapActivity;
import com.beldario.appid1467.helper.DownloadHelper;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.UnZipHelper;

import java.io.File;

/**
 * The offline map's zip (download type 0) has been downloaded: it is unzipped, and the map screen
 * shows the progress.
 */
public class MapForgeDownloadReceiver extends BroadcastReceiver {
    private final DownloadMapActivity activity;
    private final DownloadHelper downloadHelper;
    private final String mapName;

    public MapForgeDownloadReceiver(DownloadMapActivity activity, DownloadHelper downloadHelper, String mapName) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.mapName = mapName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()) || id != downloadHelper.getDownloadId(0)) {
            return;
        }
        context.unregisterReceiver(this);
        File zip = new File(new Helper(context).getMobotexFolder() + mapName + ".zip");
        new UnZipHelper().unzipFile(context, zip, null, null);
        activity.showUnzipProgress();
    }
}
