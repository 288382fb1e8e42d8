/*
 * Shows a two-level list of countries and their city apps fetched from a server, and opens the
 * store page for a tapped city. onCreate enqueues an asynchronous OkHttp request. The response
 * body is passed back to the UI thread, where populateList parses it into parallel group and child
 * lists and binds them to CityListAdapter. A network or JSON failure ends with the spinner hidden
 * and a toast.
 */
package com.beldario.appid1467.binder_module;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.beldario.appid1467.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBindActivity extends AppCompatActivity {

    /**
     * Holds one map per country, with key "groupName". childrenByGroup holds that country's city
     * maps, with "cityName" and "packageName", at the same index.
     */
    ArrayList<Map<String, String>> groups;

    /**
     * After populateList finishes, this refers to the last country's child list.
     */
    ArrayList<Map<String, String>> currentChildren;
    ArrayList<ArrayList<Map<String, String>>> childrenByGroup;
    ExpandableListView binderList;
    ProgressBar progressBar;

    /**
     * The activity uses one client, and its connect timeout is set just before each call.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_binder);

        progressBar = (ProgressBar)findViewById(R.id.new_binder_progress);


        // fetchBinderList only enqueues the request, so an exception caught here comes from
        // building it. Network failures arrive later in onFailure.
        try {
            fetchBinderList();
        } catch (Exception e) {
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            String title = getString(R.string.offline_maps);
            actionBar.setTitle(title);

        }
    }

    /**
     * Expects an array of objects with "country_name" and "country_array". Each child object has
     * "name" and "package". A missing key makes org.json throw JSONException, which the caller
     * turns into the "Json error" toast. A null body leaves the list untouched, and each
     * successful call rebuilds both lists.
     */
    public void populateList(String json) throws JSONException {
        if(json != null){
            JSONArray array = new JSONArray(json);
            groups = new ArrayList<>();
            childrenByGroup = new ArrayList<>();
            for(int i=0; i< array.length(); i++){
                JSONObject object = (JSONObject) array.get(i);
                Map<String, String> groupMap = new HashMap<>();

                Object country = object.get("country_name");


                String groupName = country.toString();
                groupMap.put("groupName", groupName);
                groups.add(groupMap);
                JSONArray options = (JSONArray)object.get("country_array");
                currentChildren = new ArrayList<>();
                for (int j=0; j< options.length(); j++){
                    JSONObject rawChild = (JSONObject) options.get(j);

                    Object objectName = rawChild.get("name");

                    String cityName = objectName.toString();


                    Map<String, String> childMap = new HashMap<String, String>();
                    childMap.put("cityName", cityName);

                    Object objectPackageName = rawChild.get("package");
                    String packageName = objectPackageName.toString();

                    childMap.put("packageName", packageName);
                    currentChildren.add(childMap);
                }
                childrenByGroup.add(currentChildren);
            }

            // The adapter also receives currentChildren, which at this point is the last country's
            // list.
            final CityListAdapter mAdapter = new CityListAdapter(this, groups, childrenByGroup, currentChildren);
            binderList = (ExpandableListView) findViewById(R.id.new_binder_listview);
            binderList.setAdapter(mAdapter);
            binderList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {

                    // The two positions index the parallel lists built above.
                    Map<String, String> map = childrenByGroup.get(groupPosition).get(childPosition);
                    String packageName = map.get("packageName");
                    try{
                        // %3D and %26 encode '=' and '&', so the whole utm string stays one
                        // referrer value instead of splitting into top-level query parameters.
                        // Without a store app, the web address with the same referrer is used.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName +
                                        "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list")));
                    } catch (ActivityNotFoundException e){
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName +
                                        "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list")));
                    }
                    // Returning false leaves the click unconsumed.
                    return false;
                }
            });
            binderList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                    // Returning false lets the list perform its default expand or collapse on
                    // group taps.
                    return false;
                }
            });
        }
    }

    private void fetchBinderList() throws Exception{

        // The spinner is shown before the request and hidden in both callbacks.
        progressBar.setVisibility(View.VISIBLE);
        String url = com.beldario.appid1467.helper.Settings.serverUrl("http://binder-api.example/appsRelations/api/getlist/");
        String lang = "en";
        // The device language is used only if it is one of the nine listed codes; any other falls
        // back to "en". Example: "pt" gives ".../lang/pt/module/5868/v/2", while "nl" gives
        // ".../lang/en/...".
        if(Locale.getDefault().getLanguage().equals("de")){
            lang = "de";
        }
        if(Locale.getDefault().getLanguage().equals("es")){
            lang = "es";
        }
        if(Locale.getDefault().getLanguage().equals("fr")){
            lang = "fr";
        }
        if(Locale.getDefault().getLanguage().equals("it")){
            lang = "it";
        }
        if(Locale.getDefault().getLanguage().equals("ja")){
            lang = "ja";
        }
        if(Locale.getDefault().getLanguage().equals("ko")){
            lang = "ko";
        }
        if(Locale.getDefault().getLanguage().equals("pt")){
            lang = "pt";
        }
        if(Locale.getDefault().getLanguage().equals("ru")){
            lang = "ru";
        }
        if(Locale.getDefault().getLanguage().equals("zh")){
            lang = "zh";
        }

        String path = "lang/" + lang + "/module/5868/v/2";

        url += path;
        Request request = new Request.Builder().url(url).build();


        // The timeout must be set on the shared client before newCall, or the call does not use
        // it.
        httpClient.setConnectTimeout(15L, TimeUnit.SECONDS);
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(NewBindActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read on the callback's background thread, because reading it is I/O.
                // The status code is not checked, so an error body also goes to populateList and,
                // unless it is a JSON array, ends in the "Json error" toast.
                final String body = response.body().string();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressBar.setVisibility(View.GONE);
                            populateList(body);
                        } catch (JSONException e) {
                            Toast.makeText(NewBindActivity.this, "Json error", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes the activity, and the base class still gets the item and supplies the return
        // value.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
