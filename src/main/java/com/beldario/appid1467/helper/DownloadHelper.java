package com.beldario.appid1467.helper;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * Hands the app's downloads to DownloadManager: the offline map zip (type 0) into the app folder
 * and the database (type 2) into the public Downloads folder. The id of each type's download is
 * kept in the preferences, so another screen, or ProgressManager, can follow it.
 */
public class DownloadHelper {
    private static final String LOG_TAG = "DownloadHelper";
    private static final int TYPE_DB = 2;

    private final Context context;
    private final DownloadManager downloadManager;
    private final MyPreferencesManager preferences;

    public DownloadHelper(Context context) {
        this.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        preferences = new MyPreferencesManager(context);
    }

    /** The preference holding the download id of a type. */
    static String getDownloadIdKey(int type) {
        return "download_id_" + type;
    }

    /** The id of the type's last download, or -1 when there is none. */
    public long getDownloadId(int type) {
        return getDownloadId(preferences, type);
    }

    static long getDownloadId(MyPreferencesManager preferences, int type) {
        String id = preferences.loadStringPreferences(getDownloadIdKey(type));
        return id.isEmpty() ? -1 : Long.parseLong(id);
    }

    /**
     * Downloads the url into the app folder as fileName. With checkFreeSpace, a download of
     * expectedBytes that does not fit is not started and the user is told. Returns whether it
     * started.
     */
    public boolean beginDownload(float expectedBytes, String url, String fileName, int type, boolean checkFreeSpace) {
        File folder = new File(new Helper(context).getMobotexFolder());
        folder.mkdirs();
        if (checkFreeSpace && new Helper(context).getTotalSpaceOnStorage() < expectedBytes) {
            Toast.makeText(context, "Error. No free space. You need: "
                    + (long) (expectedBytes / 1024 / 1024) + " Mb.", Toast.LENGTH_LONG).show();
            return false;
        }
        File file = new File(folder, fileName);
        file.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(fileName)
                .setDestinationUri(Uri.fromFile(file));
        enqueue(request, type);
        return true;
    }

    /**
     * Downloads the database to the public Downloads folder as main.sqlite, where
     * CopyDatabaseService takes it from. Throws IllegalStateException when that folder cannot be
     * made.
     */
    public void startDownloadSQLite(String url) {
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "main.sqlite").delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle("main.sqlite")
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "main.sqlite");
        enqueue(request, TYPE_DB);
    }

    /** Cancels the type's download, if any. */
    public void stopDownload(int type) {
        long id = getDownloadId(type);
        if (id != -1) {
            downloadManager.remove(id);
            preferences.saveStringPreferences(getDownloadIdKey(type), "");
        }
    }

    /** True while the type's download is pending, running or paused. */
    public boolean isDownloading(int type) {
        int status = getStatus(type);
        return status == DownloadManager.STATUS_PENDING
                || status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED;
    }

    /** True when the type's download has completed successfully. */
    public boolean isDownloaded(int type) {
        return getStatus(type) == DownloadManager.STATUS_SUCCESSFUL;
    }

    /** The DownloadManager status of the type's download, or -1 when there is none. */
    private int getStatus(int type) {
        long id = getDownloadId(type);
        if (id == -1) {
            return -1;
        }
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        try {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : -1;
        } finally {
            cursor.close();
        }
    }

    private void enqueue(DownloadManager.Request request, int type) {
        long id = downloadManager.enqueue(request);
        Log.d(LOG_TAG, "download " + type + ": " + id);
        preferences.saveStringPreferences(getDownloadIdKey(type), String.valueOf(id));
    }
}
