/*
 * Subclass that fetches the central menu JSON in loadMainMenu and then hands control to
 * onMenuLoaded. It tries the network first, with 10-second timeouts. On failure it sets
 * badConnection so that no database download is attempted, then uses either a stored server build
 * date or a JSON copy from the assets. A fetched or asset JSON becomes jsonData and is saved
 * through JsonMenuLoader before onMenuLoaded runs.
 */
package com.beldario.appid1467.start;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.beldario.appid1467.helper.Settings;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class StartJsonActivity extends StartBaseActivity {

    private JsonMenuLoader jsonLoader;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created after super.onCreate, because it needs the preferences and appId that are set up
        // there.
        jsonLoader = new JsonMenuLoader(this, preferences, appId);
    }

    @Override
    protected void loadMainMenu(){
        Log.d("StartJsonActivity", "loadMainMenu");
        if (oldHash.equals("")) {
            firebaseUtil.logEvent("start_loadMainMenu", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_loadMainMenu", new Bundle());
        }

        // получить url
        final String jsonUrl = new Settings().getCenterMenuUrl(appId); // центральное меню

        Log.d("StartJsonActivity", "jsonUrl: "+jsonUrl);

        // The fetch runs on the thread pool and onPostExecute handles the result on the UI thread.
        new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(final String... urls) { return fetchJson(urls); }

            protected Object fetchJson(final String... urls) {
                // Each of connect, read and write is limited to 10 seconds, so a slow server leads
                // to the fallback path instead of a long wait.
                final OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .build();

                try {
                    final Request request = new Request.Builder()
                            .url(urls[0])
                            .build();

                    final Response response = client.newCall(request).execute();
                    // A failed response is closed here; on success, body().string() reads the
                    // whole body and closes it.
                    if (!response.isSuccessful()) {
                        Log.e("StartJsonActivity", "Response is NOT successful");
                        response.close();
                        return null;
                    }
                    final String body = response.body().string();

                    // The parser can return any JSON value, but onPostExecute casts the result to
                    // JSONObject.
                    return new JSONParser().parse(body);
                } catch (IOException e) { Log.e("StartJsonActivity", "" + e); }
                catch (ParseException e) { Log.e("StartJsonActivity", "" + e); }
                return null;
            }

            @Override
            protected void onPostExecute(Object obj) {
                Log.d("StartJsonActivity", "onPostExecute");
                // Null means a network error, a non-2xx status or a parse failure.
                if (obj==null) {
                    Log.d("StartJsonActivity", "No main json in web, try getting from asset");
                    // Set before any fallback, so startDownload will skip downloading on this
                    // launch.
                    badConnection = true;

                    // A stored server build date counts as the menu already being on the device;
                    // onMenuLoaded runs without changing jsonData.
                    if (hasDbBuildDate()) { // JSON внутри
                        Log.d("StartJsonActivity", "Json inside");
                        onMenuLoaded();
                        return;
                    }
                    // получаем JSON из ассета
                    Log.d("StartJsonActivity", "No json inside");

                    obj = jsonLoader.loadFromAssets();
                    if (obj==null) {
                        Log.d("StartJsonActivity", "obj == null");
                        // With no network or asset JSON, checkDatabaseTable opens the main screen
                        // if the markers table has rows, or throws if the table is missing.
                        checkDatabaseTable();
                    }
                }
                Log.d("StartJsonActivity", "Got json from network");
                jsonData = (JSONObject) obj;

                jsonLoader.saveJson(jsonData); // сохранить JSON
                onMenuLoaded();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonUrl);
    }
    /** Проверка, есть ли значение `db_build_date_server` в настройках **/
    private boolean hasDbBuildDate() {
        // Same key that saveDbBuildDate reads before copying the value to its device key.
        final String dbBuildDateKey = "db_build_date_server_" + appId;
        final String dbBuildDate = preferences.loadStringPreferences(dbBuildDateKey);
        return !dbBuildDate.isEmpty();
    }
}
