/*
 * Downloads a 204x204 preview for each id in the "server_ids" extra and saves it as <id>.jpg in a
 * per-app pics folder under Helper.getMobotexFolder, next to a .nomedia marker. Downloads run
 * synchronously on the IntentService worker thread, one at a time. Existing files are skipped, so
 * a rerun fetches only what is missing. Any exception stops the rest of the batch.
 */
package com.beldario.appid1467.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import okio.BufferedSink;
import okio.Okio;

import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.Settings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class DownloadPicsService extends IntentService {
    public DownloadPicsService() {
        super("DownloadPicsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("DownloadPicsService", "onHandleIntent");

        if (intent == null) {
            return;
        }

        // CopyDatabaseService.downloadPictures fills this with the server_id of each marker in the
        // copied database.
        ArrayList<String> uuidList = intent.getStringArrayListExtra("server_ids");

        OkHttpClient client = new OkHttpClient();

        String appId = new Settings().getAppId(this);
        String appFolderPath = new Helper(this).getMobotexFolder();
        File picDir = new File(appFolderPath + "pics/" + appId + "/");

        if (!picDir.exists()) {
            picDir.mkdirs();
        }

        // A .nomedia file stops the Android media scanner from indexing the pictures in this
        // folder; the folder is created first so the file has a parent.
        addNoMediaFile(appId);

        Log.d("DownloadPicsService", "Start download: " + uuidList.size());

        for (String uuid: uuidList) {
            try {
                File image = new File(picDir, uuid + ".jpg" );
                // Only existence is checked; a partial file cannot remain, because a failed write
                // deletes it.
                if (image.exists()) {
                    continue;
                }

                String url = Settings.serverUrl("http://maps.example/files/jsonsGuidePreview/" + appId + "/pics/" + uuid + "/204x204.jpg");
                Request request = new Request.Builder().url(url).build();

                Response response = client.newCall(request).execute();
                // An error status skips just this id, and closing the body frees the connection.
                if (!response.isSuccessful()) {
                    response.body().close();
                    continue;
                }

                BufferedSink sink = Okio.buffer(Okio.sink(image));
                try {
                    sink.writeAll(response.body().source());
                    sink.close();
                } catch (IOException e) {
                    // A partly written picture is not kept, so it is fetched again next time.
                    IOUtils.closeQuietly(sink);
                    image.delete();
                    throw e;
                } finally {
                    response.body().close();
                }


            } catch (Exception e) {
                // The method returns after logging, so the ids after the failing one wait until
                // the service is started again.
                Log.d("DownloadPicsService", "" + e.getMessage());
                return;
            }
        }

        Log.d("DownloadPicsService", "End download");
    }

    private void addNoMediaFile(String appId) {
        Log.d("DownloadPicsService", "addNoMediaFile");
        // The path is built from the same folder and app id as picDir, so it points into the
        // folder created just before the call.
        File nomediaFile = new File(new Helper(this).getMobotexFolder() + "pics/" + appId + "/"  + ".nomedia");

        if (!nomediaFile.exists()) {
            Log.d("DownloadPicsService", "Nomedia file NOT exist");
            try {
                FileOutputStream out = new FileOutputStream(nomediaFile);
                out.write(new byte[0]);
                out.flush();
                out.close();
            } catch (IOException e) {
                Log.e("DownloadPicsService", "File write failed: " + e.toString());
            }
        }
    }
}
