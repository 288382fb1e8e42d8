/*
 * Background job that downloads only the config JSON for this app id into the private files
 * directory, to the same file name and URL that BinderService also uses. On Android O and later,
 * onCreate puts the service in the foreground with a minimal-importance notification before any
 * intent is handled. onHandleIntent then enqueues one asynchronous OkHttp call. Its callback
 * writes the body on success and drops failures without any message.
 */
package com.beldario.appid1467.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1467.R;
import com.beldario.appid1467.activities.SplashActivity;
import com.beldario.appid1467.helper.NotificationHelper;
import com.beldario.appid1467.helper.Settings;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class ConfigService extends IntentService {

    /**
     * Created in onCreate and used there only to build the foreground notification.
     */
    private NotificationHelper notificationHelper;

    public ConfigService() {
        super("BinderService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ConfigService", "onCreate");
        notificationHelper = new NotificationHelper(this);
        // A service started with startForegroundService must call startForeground shortly after it
        // starts, so the notification is posted here in onCreate, before onHandleIntent runs;
        // earlier versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, SplashActivity.class);
            Notification notification = notificationHelper.getNotification(getString(R.string.app_name),
                    "", notificationIntent, "channel_info",
                    "Info", NotificationManager.IMPORTANCE_MIN);
            // Notification id 2 is used; the title is the app name with empty text, and the
            // SplashActivity intent is handed to NotificationHelper.
            startForeground(2, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("ConfigService", "onHandleIntent");
        String appId = new Settings().getAppId(this);
        String configUrl = Settings.serverUrl("http://maps.example/api/GetDetailsJ?appId=" + appId + "&v=2");
        downloadConfig(configUrl, "config2_" + appId + ".json");
    }

    private void downloadConfig(final String url, final String fileName) {

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        // The connect timeout is 15 seconds, shorter than the 20 seconds BinderService uses.
        client.setConnectTimeout(15,
                TimeUnit.SECONDS);
        client.newCall(request).enqueue(
                new Callback() {
                    // Network failures are ignored without logging, so any previously saved config
                    // file stays as it was.
                    @Override
                    public void onFailure(Request request, IOException e) {
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        if (response.isSuccessful()) {
                            final String json = response.body().string();
                            String filePath = getFilesDir().getAbsolutePath() + "/" + fileName;

                            try {
                                File file = new File(filePath);
                                FileUtils.writeStringToFile(file, json);
                            } catch (IOException e) {
                                // The callback runs on an OkHttp thread, which has no Looper; the Toast is shown on the main one.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ConfigService.this, "Can't write to files directory", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            // Closing the unread body on an error status releases the connection
                            // back to OkHttp.
                            response.body().close();
                        }
                    }
                }
        );
    }
}
