/*
 * Launch screen that decides whether the local SQLite database must be downloaded before opening
 * SearchGlActivity. onCreate builds the helpers and views, and reads the stored hash under
 * "sqlite_hash_" plus appId into oldHash. checkDbUpdate needs jsonData to be set first; it takes
 * "sqlite_hash" from it and sends a user with no stored hash through checkPatchAndDownload, while
 * an existing user downloads only when "is_db_need_update" is 1. startDownload probes the URL on a
 * background thread, checks free space, registers StartDownloadReceiver and hands off to
 * DownloadHelper while ProgressManager drives the progress bars. Each dead end calls
 * openMainActivity, and the launched flag lets only the first such call take effect.
 */
package com.beldario.appid1467.start;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1467.R;
import com.beldario.appid1467.activities.SearchGlActivity;
import com.beldario.appid1467.database.MarkersTable;
import com.beldario.appid1467.expansion.OfflineMapHelper;
import com.beldario.appid1467.helper.DownloadHelper;
import com.beldario.appid1467.helper.FirebaseUtil;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.ProgressManager;
import com.beldario.appid1467.helper.Settings;
import com.beldario.appid1467.objects.MyGeoPoint;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Starting point of application.
 */
public class StartInitActivity extends Activity {
    /**
     * Incremented in continueDownload just before the download is queued, so instrumented tests
     * can wait while it is nonzero.
     */
    public androidx.test.espresso.idling.CountingIdlingResource idlingResource = new androidx.test.espresso.idling.CountingIdlingResource("StartInitActivity");

    public DownloadHelper downloadHelper; // скачивает БД

    /**
     * Loaded from "db_size_server" in checkDbUpdate and passed through startDownload to
     * continueDownload.
     */
    protected float dbSize; // размер БД
    /**
     * Parsed server JSON, read only in checkDbUpdate; while it is null that method opens the main
     * screen without any hash check.
     */
    protected JSONObject jsonData;

    protected FirebaseUtil firebaseUtil;

    // Helper
    protected ProgressManager progressManager;  // менеджер прогресссбара для БД
    /**
     * Used to look for an APK expansion "patch" file; the anonymous subclass below routes its
     * unzip status to statusText.
     */
    protected OfflineMapHelper expansionDownloader; // хелпер для обб архива

    // Preferences
    protected MyPreferencesManager preferences;

    // Views
    private ProgressBar progressBar; // прогрессбар
    protected ProgressBar dbProgressBar; // прогрессбар БД
    protected TextView dbProgressText; // текстовое значение % закачки БД
    protected TextView statusText; // текстовое значения % распаковки файлов

    /**
     * Created once in onCreate; openMainActivity adds extras to it before starting it.
     */
    private Intent launchIntent; // интент для запуска следующего экрана после загрузки
    protected String appId = ""; // app_id приложения
    // Receiver
    private StartDownloadReceiver downloadReceiver;
    /**
     * Hash taken from jsonData; saveHashAndUpdate stores it only when it is non-null and
     * non-empty.
     */
    private String sqliteHash; // хеш базы

    private Helper helper;

    // Flags
    protected boolean launched = false;
    /**
     * Empty means no database hash has been stored yet, which is treated as a new user; it also
     * selects the analytics event names and the "is_new_from_start" or "is_old_from_start" extra.
     */
    protected String oldHash = "";
    /**
     * When true, startDownload skips the network and opens the main screen at once.
     */
    protected boolean badConnection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);

        // Firebase
        firebaseUtil = new FirebaseUtil();

        // get app id
        final Settings settings = new Settings();
        appId = settings.getAppId(this);

        helper = new Helper(this);

        // updateZipStatus may be called off the UI thread, so the text is posted with
        // runOnUiThread; the null check matters because statusText is assigned only further down
        // in onCreate.
        expansionDownloader = new OfflineMapHelper(this, appId, preferences){
            @Override
            public void updateZipStatus(final String msg) {
                StartInitActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (StartInitActivity.this.statusText!=null) StartInitActivity.this.statusText.setText(String.format("Unzip: %s", msg));
                    }
                });
            }
        };
        progressManager = new ProgressManager(StartInitActivity.this, preferences);

        progressBar = (ProgressBar) findViewById(R.id.start_progressBar);
        dbProgressBar = (ProgressBar) findViewById(R.id.start_progressBarDb);
        dbProgressText = (TextView) findViewById(R.id.start_progressBarDb_int);

        launchIntent = new Intent(this, SearchGlActivity.class); // буду запускать SearchGlActivity

        statusText = (TextView) findViewById(R.id.start_launchstatus);

        // Download Helper
        downloadHelper = new DownloadHelper(this);

        // The receiver shares this downloadHelper, so it can inspect the same download that
        // continueDownload starts.
        downloadReceiver = new StartDownloadReceiver(this, downloadHelper, preferences, firebaseUtil);

        // Same key format that saveHashAndUpdate writes, so a hash saved on one launch becomes
        // oldHash on the next.
        String key = "sqlite_hash_" + appId;
        // старый хэш, сохраненный в настройках или пустая строка
        oldHash = preferences.loadStringPreferences(key);

        // The receiver gets the old hash here because it is read only once, in onCreate.
        downloadReceiver.setOldHash(oldHash);
    }

    /**
     * Check whatever right now update needed.
     */
    protected void checkDbUpdate(){
        Log.d("StartInitActivity",  "Проверяем, что с БД");

        // Separate event names keep first launches apart from launches with a stored hash.
        if (oldHash.equals("")) {
            firebaseUtil.logEvent("start_checkIsDbUpdateNeed", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_checkIsDbUpdateNeed", new Bundle());
        }

        dbSize = preferences.loadFloatPreferences("db_size_server"); // размер БД
        final String sqliteUrl = new Settings().getSqliteUrl(this); // адрес скачивания БД

        if (jsonData==null){
            Log.d("StartInitActivity",  "Есть json, но нет БД");
            openMainActivity();
        } else { // есть JSON
            Object obj = jsonData.get("sqlite_hash");
            // If the JSON has no "sqlite_hash", sqliteHash keeps its earlier value and the
            // receiver is not updated.
            if (obj!=null) { sqliteHash = obj.toString(); } // хеш из JSON
            if (sqliteHash!=null) {
                downloadReceiver.setSqliteHash(sqliteHash); // присваиваем sqliteHash в downloadReceiver
            }

            if (oldHash.equals("")) { // если старого хеша нет
                Log.d("StartInitActivity",  "newUserCase");

                // проверить наличие patch; если есть, то установить хэш и 0 и открыть главный экран
                checkPatchAndDownload(sqliteUrl);
            }
            else {
                // Only the value 1 triggers a download; any other stored value goes straight to
                // the main screen.
                if (preferences.loadIntPreferences("is_db_need_update")==1){ // БД надо обновлять
                    startDownload(dbSize, sqliteUrl);
                } else { // БД не надо обновлять
                    Log.d("StartInitActivity",  "oldHash: "+oldHash);
                    openMainActivity();
                }
            }
        }
    }

    protected void openMainActivity(){
        // Several asynchronous paths can call this method; the flag makes sure only the first one
        // starts the next screen and finishes.
        if (!launched) {
            launched = true;
            progressBar.setProgress(100);

            // Map type 2 is written on every launch, overwriting any earlier user choice.
            preferences.saveIntPreferences("map_setting_type_user", 2);

            boolean needEasymapActivity;
            // The next screen is started only when the caller passed "is_need_easymap_activity" as
            // true; otherwise this activity just finishes and returns to its caller.
            needEasymapActivity = getIntent().getBooleanExtra("is_need_easymap_activity", false);
            final boolean isRefreshMap = getIntent().getBooleanExtra("refresh_map", false);
            launchIntent.putExtra("refresh_map", isRefreshMap);

            // быстрое перемещение к точке
            Serializable serializable = getIntent().getSerializableExtra("my_geo_point");
            // A MyGeoPoint extra is split into four plain extras (zoom, label, latitude,
            // longitude) for the target screen.
            if (serializable!=null) {
                final MyGeoPoint myGeoPoint = (MyGeoPoint) serializable;

                launchIntent.putExtra("zoom", myGeoPoint.getZoom());
                launchIntent.putExtra("label", myGeoPoint.getLabel());
                launchIntent.putExtra("latitude", myGeoPoint.getLatitude());
                launchIntent.putExtra("longitude", myGeoPoint.getLongitude());
            }

            if (needEasymapActivity) {
                Log.d("StartInitActivity", "Start MainActivity");
                try {
                    launchIntent.putExtra("map_trigger", "offline_map"); // offline map
                    if (oldHash.equals("")) {
                        launchIntent.putExtra("is_new_from_start", true);
                    } else {
                        launchIntent.putExtra("is_old_from_start", true);
                    }

                    startActivity(launchIntent);
                    finish();
                } catch (IllegalArgumentException e) {
                    Log.e("StartInitActivity", "" + e.getMessage());
                }
            } else {
                finish();
            }

            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, which happens on every path that skipped the download, so the exception
            // is ignored.
            if (downloadReceiver!=null) {
                try{ unregisterReceiver(downloadReceiver); } catch (IllegalArgumentException ignored){  }
            }
        }
    }

    private void saveHashAndUpdate() {
        // Saving the hash and resetting the flag to 0 stops this user from being treated as new or
        // from downloading again on the next launch.
        if (sqliteHash!=null && !sqliteHash.equals("")) {
            final String hashKey = "sqlite_hash_"+ new Settings().getAppId(this); // ключ настройки хеша БД

            preferences.saveStringPreferences(hashKey, sqliteHash);
            preferences.saveIntPreferences("is_db_need_update", 0); // 0 -- не обновлять БД
            saveDbBuildDate();
        }
    }

    /** Сохраняем сборку в девайс
     * **/
    private void saveDbBuildDate() {
        final String settingKey = "db_build_date_device_" + appId;
        final String key = "db_build_date_server_" + appId;

        String dbBuildDateStr = preferences.loadStringPreferences(key);

        // An empty server build date leaves the device value unchanged.
        if (!dbBuildDateStr.isEmpty()) { // записываем только, если есть значение
            preferences.saveStringPreferences(settingKey, dbBuildDateStr);
        }
    }

    /**
     * Если patch уже есть, сохраняем хеш и открываем главный экран, иначе скачиваем БД.
     */
    private void checkPatchAndDownload(final String sqliteUrl){
        // An empty patch list means the database still has to be downloaded; otherwise the patch
        // is taken as already holding it, and the hash is saved so that later launches count as
        // existing-user launches.
        if (expansionDownloader.getAPKExpansionFiles("patch").isEmpty()) {
            startDownload(dbSize, sqliteUrl);
        } else {
            saveHashAndUpdate();
            openMainActivity();
        }
    }

    /** Начать загрузку
     * @param dbSize размер бд
     * @param sqliteUrl url, откуда надо загрузить
     */
    protected void startDownload(final float dbSize, final String sqliteUrl){
        Log.d("StartInitActivity", "sqliteUrl: "+ sqliteUrl);

        // Checked in order: bad connection, missing write permission on API 23 and above, then a
        // null or empty URL; each of these opens the main screen without downloading.
        if (badConnection){ // плохое интернет соединение
            Log.d("StartInitActivity",  "Skip downloading, bad internet connection");
            openMainActivity();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED){
            // нет прав на запись
            openMainActivity();
        }
        else if (sqliteUrl==null || sqliteUrl.equals("")) { openMainActivity(); }
        else {
            // проверка на наличие url
            new AsyncTask<String,Void,Boolean>(){
                @Override
                protected Boolean doInBackground(final String... urls) {
                    boolean existence;
                    final OkHttpClient client = new OkHttpClient();
                    final Request.Builder builder = new Request.Builder();
                    try {
                        final String urlStr = urls[0];
                        final Request request = builder.url(urlStr).build();
                        final Response response = client.newCall(request).execute();
                        if (response.isSuccessful()) { existence =true; }
                        else {existence =false; }
                        // The body is closed to release the connection, since only the status code
                        // is needed.
                        response.body().close();
                    } catch (final IOException e) {
                        existence =false;
                    }
                    return existence;
                }

                @Override
                protected void onPostExecute(final Boolean result) {
                    Log.d("StartInitActivity", "onPostExecute");
                    if (result) { // существует
                        if (helper.isHaveFreeSpaceForDb(preferences)) {
                            final IntentFilter filter = new IntentFilter();
                            filter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
                            filter.addAction("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");

                            // Registered before the download starts, so the DOWNLOAD_COMPLETE
                            // broadcast cannot arrive before the receiver is listening.
                            registerReceiver(downloadReceiver, filter);

                            continueDownload(dbSize, sqliteUrl); // если интернет всё-таки есть
                        } else {
                            // The size is divided by 1024 twice for display, so 52428800 shows as
                            // 50.
                            Toast.makeText(StartInitActivity.this, "Error. No free space. You need: " + helper.getDbSize(preferences) / 1024 / 1024 + " Mb.", Toast.LENGTH_LONG).show();
                            openMainActivity();
                            firebaseUtil.logEvent("new_user_db_noFreeSpace", new Bundle());
                        }
                    } else { // не существует
                        openMainActivity();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sqliteUrl);
        }
    }

    /** Продолжить загрузку
     * @param dbSize размер БД
     * @param sqliteUrl адрес, откуда загружать
     */
    private void continueDownload(final float dbSize, final String sqliteUrl) {
        Log.d("StartInitActivity", "continueDownload");

        firebaseUtil.logEvent("new_user_db_continueDownload", new Bundle());

        try {
            // Incremented before the call so the count is already raised when the download is
            // queued.
            idlingResource.increment();
            downloadHelper.startDownloadSQLite(sqliteUrl);
        } catch (IllegalStateException e) {
            Log.e("StartInitActivity", e.getMessage());

            openMainActivity();
        }

        dbProgressBar.setVisibility(View.VISIBLE);
        dbProgressText.setVisibility(View.VISIBLE);

        // Same arguments as in onResume, so the bars are driven the same way after a pause.
        progressManager.startProgress(dbProgressBar, dbProgressText, null, 2);
    }

    protected void setStatusText(final String text){
        statusText.setText(text);
    }

    /**
     * Logs a fatal error, then opens the main screen only if the markers table exists and has at
     * least one row; an existing but empty table does nothing, and a missing table throws.
     */
    protected void checkDatabaseTable(){ // если дошли до этого кода, значит ошибочка))
        firebaseUtil.logEvent("fatal_error", new Bundle());
        final MarkersTable markersTable = new MarkersTable(this, new Settings().getDbFileName(this, "StartInitActivity"));

        if (markersTable.isTableExists()) { // таблица существует
            // Selects just the "id" column, which is enough to count rows, and closes the database
            // before deciding.
            SparseArray<HashMap<String, String>> markersData = markersTable.select(new String[]{"id"});
            markersTable.closeDatabase();

            if (markersData.size()>0) { // есть данные
                if (!launched) {
                    openMainActivity();
                }
            }
        } else {
            throw new RuntimeException();
        }
    }

    @Override
    public void onResume() { // восстановление прогрессбара
        super.onResume();
        // Restarts progress tracking each time the screen returns; onPause stops it, so no updates
        // run while the activity is in the background.
        progressManager.startProgress(dbProgressBar, dbProgressText, null, 2);
    }

    @Override
    public void onPause() { // остановка прогссбара
        super.onPause();
        progressManager.stopProgress();
    }
}
