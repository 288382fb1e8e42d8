/*
 * Background job that fetches three JSON files into the app's private files directory: two
 * relations files requested in the device language, and the config for this app id. Each URL goes
 * through Settings.serverUrl. onHandleIntent only queues the work: each downloadFile call builds
 * its own OkHttp client and enqueues an asynchronous call. The writes therefore finish on OkHttp
 * threads, possibly after the intent has been handled. A successful response overwrites the file,
 * while a failed or non-2xx response leaves any earlier copy in place.
 */
package com.beldario.appid1467.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1467.helper.Settings;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class BinderService extends IntentService {
    public BinderService() {
        super("BinderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String relations = Settings.serverUrl("http://maps.example/appsRelations/api/getList/module/35561/v/1/?lang=" + Locale.getDefault().getLanguage());
        downloadFile(relations, "relations.json");

        String relations2 = Settings.serverUrl("http://api.maps.example/api.php?action=getRelation&relationVersion=3&lang=" + Locale.getDefault().getLanguage());
        downloadFile(relations2, "relations2.json");

        // The config file name embeds the app id, so an id of 42 gives config2_42.json, which is
        // the same name ConfigService writes.
        String appId = new Settings().getAppId(this);
        String configUrl = Settings.serverUrl("http://maps.example/api/GetDetailsJ?appId=" + appId + "&v=2");
        downloadFile(configUrl, "config2_" + appId + ".json");
    }

    private void downloadFile(final String url, final String fileName) {
        Log.d("BinderService", "url: " + url);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        // Only the connect timeout is changed, and it is set before newCall, so the enqueued call
        // uses it.
        client.setConnectTimeout(20,
                TimeUnit.SECONDS);
        client.newCall(request).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.e("BinderService", "Can't download file");
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // Non-2xx responses are not written; their body is closed in the else
                        // branch to release the connection.
                        if (response.isSuccessful()) {
                            final String json = response.body().string();
                            String filePath = getFilesDir().getAbsolutePath() + "/" + fileName;

                            try {
                                File file = new File(filePath);
                                // This overload replaces the whole file with the body text,
                                // encoded in the platform default charset.
                                FileUtils.writeStringToFile(file, json);
                            } catch (IOException e) {
                                // The callback runs on an OkHttp thread, which has no Looper; the Toast is shown on the main one.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(BinderService.this, "Can't write to files directory", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            response.body().close();
                        }
                    }
                }
        );
    }

}
