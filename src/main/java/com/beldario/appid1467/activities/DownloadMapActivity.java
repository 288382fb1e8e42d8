/*
 * Adds the offline-map download bar to the map screen and handles getting the map onto the device.
 * checkDownloadButton decides whether the bar is shown. startDownload then does one of three
 * things: opens a map that is already extracted, copies it from an expansion file in the
 * background, or starts a zip download and registers a receiver for when it completes.
 * ProgressManager tracks progress between onResume and onPause. onResume also extracts a zip that
 * finished downloading at its full size, and showUnzipProgress copies the unzip service's current
 * entry into the status text. Storage permission is requested with code 544, and a grant runs
 * startDownload again.
 */
package com.beldario.appid1467.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beldario.appid1467.R;
import com.beldario.appid1467.helper.DownloadHelper;
import com.beldario.appid1467.helper.IntentChooser;
import com.beldario.appid1467.helper.ProgressManager;
import com.beldario.appid1467.helper.UnZipHelper;
import com.beldario.appid1467.helper.UnzipReceiver;
import com.beldario.appid1467.helper.V4Helper;
import com.beldario.appid1467.map_module.MapsforgeDownloadReceiver;
import com.beldario.appid1467.map_module.UnZipService;
import com.beldario.appid1467.menu.DownloadButton;
import com.beldario.appid1467.callbacks.LifecycleCallbacks;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public abstract class DownloadMapActivity extends BaseActivity implements LifecycleCallbacks {
    protected DownloadHelper downloadHelper;
    private ProgressManager progressManager;

    private ProgressBar downloadProgressBar;
    private LinearLayout downloadToolbar;

    private MapsforgeDownloadReceiver mapDownloadReceiver;
    private UnzipReceiver unzipReceiver;

    @Override
    SparseArray<HashMap<String, String>> getDownloadParams() {
        return null;
    }

    /**
     * A named counting idling resource from the Espresso test library, which tests can register to
     * wait on.
     */
    public androidx.test.espresso.idling.CountingIdlingResource idlingResource = new androidx.test.espresso.idling.CountingIdlingResource("DownloadGlActivity");


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bind to UI views
        // download layout
        downloadToolbar = findViewById(R.id.open_gl_download_toolbar);
        downloadButton = findViewById(R.id.open_gl_download_btn);
        downloadProgressBar = findViewById(R.id.open_gl_download_pb);
        // Binding this view here is what lets the base class's zip-status callback and the methods
        // below show text.
        zipStatusView = findViewById(R.id.open_gl_download_status);

        downloadButton.setBackGround(backgroundColor);
        downloadButton.setOnMapDownload(this);

        progressManager = new ProgressManager(this, preferencesManager);
        downloadHelper = new DownloadHelper(this);

        // Listens for the custom download-finished broadcast until onDestroy unregisters it.
        IntentFilter filter = new IntentFilter("com.beldario.supermap.downloadfinished");
        unzipReceiver = new UnzipReceiver(this);
        registerReceiver(unzipReceiver, filter);

        checkDownloadButton();
    }

    public void updateDownloadButton() {
        Log.d("DownloadGlActivity", "readyToDownload");
        Log.d("DownloadGlActivity" , "isObbMapExist: "+mapFileManager.isObbMapExist());
        Log.d("DownloadGlActivity" , "checkIsMapExists: "+mapFileManager.checkIsMapExists());
        // The button type depends on whether an expansion file exists and whether a current map is
        // already present; a pending update counts the map as absent.
        downloadButton.setType("startDownload", 0, mapFileManager.isObbMapExist(), mapFileManager.checkIsMapExists() && !isMapUpdate());
        downloadProgressBar.setProgress(0);
        String mapName = getOfflineMapName();
        File dir = new File(helper.getMobotexFolder() + mapName + "-gh/");
        // The click listener receives the directory the map is extracted into (the map name
        // followed by "-gh/").
        downloadButton.setMyOnClickListener(this, dir);
    }

    @Override
    public void checkDownloadButton() {
        Log.d("DownloadGlActivity", "checkBtn");

        // The bar is hidden only when permission is granted, the extracted map file exists and no
        // update is pending. In every other case it shows the size and the button.
        if (hasStoragePermission() && isOfflineMapDownloaded() && !isMapUpdate()) {
            Log.d("DownloadGlActivity", "Offline map exist");
            downloadToolbar.setVisibility(View.GONE);
        } else {
            Log.d("DownloadGlActivity", "Offline map NOT exist");
            showMapSize();
            downloadToolbar.setVisibility(View.VISIBLE);
            updateDownloadButton();
        }
    }

    /**
     * Waits one second, then checks UnZipService.entryName once a second and shows it. It stops
     * when the name is empty or equals the no-free-space message. If the name is already empty at
     * the first check, nothing is shown.
     */
    public void showUnzipProgress() {
        Log.d("Test", "Start 1");
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Test", "Start 2");
                try {
                    int time = 1000;
                    Thread.sleep(time);
                    while (true) {
                        if (UnZipService.entryName.equals("")) {
                            break;
                        } else {
                            Log.d("Test", "entryName: " + UnZipService.entryName);
                            Thread.sleep(time);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (zipStatusView != null) {
                                        zipStatusView.setText(String.format("Unzip: %s", UnZipService.entryName));
                                    }
                                }
                            });
                            if (UnZipService.entryName.equals("Unzip error. No free space.")) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("DownloadGlActivity", e.getMessage());
                }
            }});
        thread.start();
    }

    private void showMapSize() {
        String sizeStr = preferencesManager.loadStringPreferences("offline_map_file_size_v3");
        float size = 0;

        try {
            size = Float.parseFloat(sizeStr);
        } catch (NumberFormatException e) {

            Toast.makeText(this, "Map size error", Toast.LENGTH_SHORT).show();
        }

        // Bytes to megabytes in the default locale; for example, 52428800 shows as 50.00 Mb. A
        // value that fails to parse shows 0.00 Mb after the toast.
        sizeStr = String.format("%.2f", size / (1024f * 1024f)) + " Mb";

        if (zipStatusView != null) {
            zipStatusView.setText(sizeStr);
        }
    }

    /**
     * Clears and destroys the map view's layers to free its resources before the map files are
     * replaced.
     */
    private void clearMapLayers() {
        if (mapView != null) {
            layoutHolder.mapContainer.destroyDrawingCache();
        }

        if (mapView != null) {
            mapView.layers().clear();
            mapView.destroy();
        }
    }

    @Override
    public void startDownload() {
        Log.d("DownloadGlActivity", "startDownload");

        // Returns when permission is still missing; the permission result with code 544 calls this
        // method again.
        if (!ensureStoragePermission(544)) {
            return;
        }

        // release map resources
        clearMapLayers();

        // An extracted current map is opened directly, an expansion file is copied, and otherwise
        // the zip is downloaded.
        if (isOfflineMapDownloaded() && !isMapUpdate()) {
            openMap(getOfflineMapPath());
            checkDownloadButton();
        } else if (mapFileManager.isObbMapExist()) {
            copyMapAsync();
        } else {
            String mapName = getOfflineMapName();
            String url = getDownloadUrl();
            Log.d("DownloadGlActivity", "url: " + url);

            // The receiver and progress tracking start only if the download was accepted. The
            // receiver is registered on the application context for both completion and
            // notification clicks.
            if (downloadHelper.beginDownload(getExpectedFileSize(), url, mapName + ".zip", 0, true)) {
                mapDownloadReceiver = new MapsforgeDownloadReceiver(this, downloadHelper, mapName);

                IntentFilter filter = new IntentFilter();
                filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
                getApplicationContext().registerReceiver(mapDownloadReceiver, filter);

                startDownloadProgress();
            }
        }
    }

    /** Opened from the settings ("update_map") while the server's map is newer than the installed one. */
    private boolean isMapUpdate() {
        // True only when the launch intent asks for an update and the server's stored build date
        // differs from the device's. Both dates are keyed by appId.
        return getIntent().getBooleanExtra("update_map", false)
                && !preferencesManager.loadStringPreferences("map_build_date_v3_server_" + appId)
                .equals(preferencesManager.loadStringPreferences("map_build_date_v3_device_" + appId));
    }

    private void copyMapAsync() {
        Log.d("DownloadGlActivity", "copyMapAsync");

        // The copy runs on the thread pool. Opening the map and refreshing the bar happen in
        // onPostExecute, on the UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                mapFileManager.copyMap();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                openMap(getOfflineMapPath());
                checkDownloadButton();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    private String getDownloadUrl() {
        String url = preferencesManager.loadStringPreferences("offline_map_url");

        if (V4Helper.isMapMustV4(appId)) {
            // For example, ".../spain.zip" becomes ".../spain-v4.zip" when V4Helper requires v4
            // for this appId, and ".../spain-v3.zip" otherwise.
            return url.replace(".zip", "-v4.zip");
        } else {
            return url.replace(".zip", "-v3.zip");
        }
    }

    @Override
    public void cancelDownload() {
        progressManager.stopProgress();
        // Stops progress tracking and then download 0, the same id that beginDownload used.
        downloadHelper.stopDownload(0);
    }

    public void startDownloadProgress() {
        progressManager.startProgress(downloadProgressBar, null,
                downloadButton, 0);
        downloadButton.setType("cancel", 0, false, false);
    }

    @Override
    public void onResume() {
        Log.d("DownloadGlActivity", "onResume");
        super.onResume();
        checkDownloadButton();
        progressManager.startProgress(downloadProgressBar, null, downloadButton, 0);
        // Tracking starts again here because onPause stops it. Unzipping here also picks up a
        // download that finished while the screen was away.
        unzipDownloadedMap();
    }

    private void unzipDownloadedMap() {
        String mapName = getOfflineMapName();
        File mapFile = new File(helper.getMobotexFolder() + mapName + ".zip");

        // Only when no download is running and no extracted map exists. The zip must exist and
        // match the expected size exactly; for example, a stored size of 1048576 matches a
        // 1048576-byte file, while a partly written file does not.
        if (!progressManager.downloading && !isOfflineMapDownloaded()) {
            if (mapFile.exists()) {
                if (mapFile.length() == getExpectedFileSize()) {
                    UnZipHelper unZipHelper = new UnZipHelper();
                    unZipHelper.unzipFile(this, mapFile, null, null);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        progressManager.stopProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (unzipReceiver != null) {
            unregisterReceiver(unzipReceiver);
        }
    }

    private float getExpectedFileSize() {
        String sizeStr = preferencesManager.loadStringPreferences("offline_map_file_size_v3");
        float size = 0;

        // A missing, empty or unparseable size gives 0.
        if (sizeStr != null && !sizeStr.equals("")) {
            try {
                size = Float.parseFloat(sizeStr);
            } catch (NumberFormatException e) {
            }
        }

        return size;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 544) {
            // On a grant, the granted callback runs and the download is started again. On a
            // denial, a dialog that cannot be cancelled offers a help page in Russian or English,
            // chosen by the device language, or OK.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onStoragePermissionGranted();
                startDownload();
            } else {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert.setMessage("No permission to read external storage.");

                dlgAlert.setPositiveButton("Help", (dialog, which) -> {
                    if (Locale.getDefault().getLanguage().equals("ru")) {
                        new IntentChooser(DownloadMapActivity.this, "http://mapvendor.example/ru/site/faq", null, null);
                    } else {
                        new IntentChooser(DownloadMapActivity.this, "http://mapvendor.example/en/site/faq", null, null);
                    }
                });

                dlgAlert.setNegativeButton("OK", (dialog, which) -> {
                });

                dlgAlert.setCancelable(false);
                dlgAlert.show();
            }
        }
    }

}
