package com.beldario.appid1467.start;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.beldario.appid1467.helper.DownloadHelper;
import com.beldario.appid1467.helper.FirebaseUtil;
import com.beldario.appid1467.helper.MyPreferencesManager;

/**
 * Waits for the database download of the start screen. When it has finished, CopyDatabaseService
 * installs it with the server's hash ("newHash") and the stored one ("oldHash"); when it failed,
 * the start screen goes on to the main screen.
 */
public class StartDownloadReceiver extends BroadcastReceiver {
    private static final int TYPE_DB = 2;

    private final StartInitActivity activity;
    private final DownloadHelper downloadHelper;
    private final FirebaseUtil firebaseUtil;

    private String oldHash = "";
    private String sqliteHash = "";

    public StartDownloadReceiver(StartInitActivity activity, DownloadHelper downloadHelper,
                                 MyPreferencesManager preferences, FirebaseUtil firebaseUtil) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.firebaseUtil = firebaseUtil;
    }

    public void setOldHash(String oldHash) {
        this.oldHash = oldHash;
    }

    public void setSqliteHash(String sqliteHash) {
        this.sqliteHash = sqliteHash;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A click on the download's notification needs nothing: the start screen shows its progress.
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id == -1 || id != downloadHelper.getDownloadId(TYPE_DB)) {
            return;
        }
        // One download, one copy: a later download of the database has a receiver of its own.
        activity.unregisterReceiver(this);
        // The activity counted the download as busy when it started it.
        if (!activity.idlingResource.isIdleNow()) {
            activity.idlingResource.decrement();
        }

        String prefix = oldHash.isEmpty() ? "new_user_db_" : "old_user_db_";
        if (downloadHelper.isDownloaded(TYPE_DB)) {
            Log.d("StartDownloadReceiver", "db downloaded");
            firebaseUtil.logEvent(prefix + "download_success", new Bundle());
            Intent service = new Intent(context, CopyDatabaseService.class);
            service.putExtra("newHash", sqliteHash);
            service.putExtra("oldHash", oldHash);
            context.startService(service);
        } else {
            Log.d("StartDownloadReceiver", "db download failed");
            firebaseUtil.logEvent(prefix + "download_error", new Bundle());
            activity.openMainActivity();
        }
    }
}
