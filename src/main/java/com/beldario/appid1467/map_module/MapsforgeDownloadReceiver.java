package com.beldario.appid1467.map_module;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.beldario.appid1467.activities.DownloadMapActivity;
import com.beldario.appid1467.helper.DownloadHelper;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.UnZipHelper;

import java.io.File;

/**
 * The offline map's zip (download type 0) that was started just before this receiver was made has
 * finished: when it downloaded, it is unzipped and the map screen shows the progress; when it
 * failed, the user is told and the download button is ready again.
 */
public class MapsforgeDownloadReceiver extends BroadcastReceiver {
    private final DownloadMapActivity activity;
    private final DownloadHelper downloadHelper;
    private final long downloadId;
    private final String mapName;

    public MapsforgeDownloadReceiver(DownloadMapActivity activity, DownloadHelper downloadHelper, String mapName) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.downloadId = downloadHelper.getDownloadId(0);
        this.mapName = mapName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()) || id != downloadId) {
            return;
        }
        context.unregisterReceiver(this);
        if (!downloadHelper.isDownloaded(0)) {
            Toast.makeText(context, "Download error. Try again.", Toast.LENGTH_LONG).show();
            activity.cancelDownload();
            activity.updateDownloadButton();
            return;
        }
        File zip = new File(new Helper(context).getMobotexFolder() + mapName + ".zip");
        new UnZipHelper().unzipFile(context, zip, null, null);
        activity.showUnzipProgress();
    }
}
