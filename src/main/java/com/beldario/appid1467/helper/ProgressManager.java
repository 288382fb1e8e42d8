/*
 * startProgress looks up the type's download id, then runs a Runnable on a main-thread Handler
 * that calls update and posts itself again after POLL_MILLIS for as long as update reports the
 * download as pending, running or paused. stopProgress removes any posted Runnable and clears
 * downloading. startProgress calls stopProgress first, so each instance runs at most one poll
 * loop. update queries DownloadManager for the status and byte counts and turns them into a
 * percent, the text and the button state.
 */
package com.beldario.appid1467.helper;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1467.menu.DownloadButton;

/**
 * Shows the progress of the download DownloadHelper started for a type: polls DownloadManager
 * twice a second into a progress bar, an optional "%" text and an optional download button.
 */
public class ProgressManager {
    private static final long POLL_MILLIS = 500;

    /** True while the followed download is pending, running or paused. */
    public boolean downloading = false;

    private final Context context;
    private final MyPreferencesManager preferences;
    /**
     * Bound to the main looper so every poll runs on the UI thread and may touch the views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The loop currently scheduled, or null when none; kept so stopProgress can remove it from the
     * handler.
     */
    private Runnable poll;

    public ProgressManager(Context context, MyPreferencesManager preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * Starts following the type's download. Does nothing when no download of the type was
     * started.
     */
    public void startProgress(final ProgressBar progressBar, final TextView progressText,
                              final DownloadButton button, final int type) {
        // Cancels an earlier loop on this instance; without it two Runnables would keep updating
        // the same views.
        stopProgress();
        final long id = DownloadHelper.getDownloadId(preferences, type);
        if (id == -1) {
            return;
        }
        poll = new Runnable() {
            @Override
            public void run() {
                if (update(id, progressBar, progressText, button, type)) {
                    handler.postDelayed(this, POLL_MILLIS);
                }
            }
        };
        // The first update runs right away, so the views show the current state at once rather
        // than 500 ms later.
        poll.run();
    }

    public void stopProgress() {
        if (poll != null) {
            handler.removeCallbacks(poll);
            poll = null;
        }
        downloading = false;
    }

    /** Shows the download's state; returns whether it is still going on. */
    private boolean update(long id, ProgressBar progressBar, TextView progressText, DownloadButton button, int type) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        int status;
        long soFar;
        long total;
        try {
            // No row means the id is unknown to DownloadManager; the loop ends and nothing on
            // screen changes.
            if (!cursor.moveToFirst()) {
                downloading = false;
                return false;
            }
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            soFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        } finally {
            // Closed in finally so the cursor is released even if reading a column throws.
            cursor.close();
        }

        downloading = status == DownloadManager.STATUS_PENDING
                || status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED;
        int percent;
        // Success is shown as 100 whatever the byte counts say.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            percent = 100;
        } else {
            // DownloadManager reports the total as -1 until it is known, hence the guard. Example:
            // 3,000,000 of 12,000,000 bytes gives 3000000*100/12000000 = 25; multiplying before
            // dividing keeps the integer result exact enough.
            percent = total > 0 ? (int) (soFar * 100 / total) : 0;
        }
        progressBar.setProgress(percent);
        if (progressText != null) {
            progressText.setText(percent + "%");
        }
        // While the download runs the button offers cancelling; after a failure it offers starting
        // again; after success it is left as it was.
        if (button != null) {
            if (downloading) {
                button.setType("cancel", type, false, false);
            } else if (status == DownloadManager.STATUS_FAILED) {
                button.setType("startDownload", type, false, false);
            }
        }
        // Returning false stops the Runnable from posting itself again, which ends the loop.
        return downloading;
    }
}
