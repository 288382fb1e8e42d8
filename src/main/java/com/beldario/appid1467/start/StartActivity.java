/*
 * Launch screen that first applies a stored UI language, then paints its background and title. On
 * first entry it asks for storage and location permissions on Android M and later before starting
 * work, while earlier versions start at once. startWork creates the app folder, starts
 * BinderService and calls loadMainMenu from StartJsonActivity. When
 * downloadHelper.isDownloading(2) is true, the Firebase events and the whole start sequence are
 * skipped. Either answer to the permission request leads to startWork.
 */
package com.beldario.appid1467.start;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid1467.R;
import com.beldario.appid1467.helper.FlurryUtil;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.MyContextWrapper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.services.BinderService;
import com.beldario.appid1467.theme.BackgroundColorProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartActivity extends StartJsonActivity {

    private final int startRequestCode;

    public StartActivity() {
        startRequestCode = 165;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so preferences are created here from the raw
        // base context to read the stored language.
        preferences = new MyPreferencesManager(base);
        String lang = preferences.loadStringPreferences("user_lang_pref");
        // An empty stored language keeps the system locale; any other value, for example "ru",
        // wraps the context through MyContextWrapper.
        if (!lang.isEmpty())
            super.attachBaseContext(MyContextWrapper.wrap(base, lang));
        else
            super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this is true, the activity only draws its screen: no events are logged and no
        // permissions or work are started.
        boolean isWorking = downloadHelper.isDownloading(2);

        if (!isWorking) {
            // oldHash comes from StartJsonActivity; an empty value selects the start_* events and
            // anything else selects the start_old_* events.
            if (oldHash.equals("")) {

                firebaseUtil.logEvent("start_onCreate", new Bundle());
            } else {
                firebaseUtil.logEvent("start_old_onCreate", new Bundle());
            }
        }

        RelativeLayout main = (RelativeLayout) findViewById(R.id.start_main_layout);
        int bgColor = new BackgroundColorProvider(this).getBackgroundColor();
        // A color of 0 is skipped, leaving the layout's own background.
        if (bgColor != 0)
            main.setBackgroundColor(bgColor);

        TextView text = (TextView) findViewById(R.id.start_text);
        text.setText(getString(R.string.app_name));

        if (!isWorking) {
            // Android M Permission check
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                logFlurryEvent("start", "permission", "first");
                requestStoragePermissions();
            } else {
                startWork();
            }
        }
    }


    private void startWork() {
        Log.d("StartActivity", "startWork");
        if (oldHash.equals("")) {

            firebaseUtil.logEvent("start_startWork", new Bundle());
        } else {

            firebaseUtil.logEvent("start_old_startWork", new Bundle());
        }

        // The return value is ignored; it is also false when the folder already exists.
        createAppFolder();

        startBinderService();

        statusText.setText(R.string.start_begin_receive_data);
        loadMainMenu();
    }


    private void startBinderService() {
        Intent intent = new Intent(this,
                BinderService.class);
        startService(intent);
    }


    public void logFlurryEvent(String eventId, String paramKey, String paramValue) {
        if (paramValue == null || paramValue.isEmpty())
            paramValue = "load";
        Map<String, String> params = new HashMap<>();
        params.put(paramKey, paramValue);
        FlurryUtil.logEvent(eventId, params);
    }


    /**
     * Returns true only when the folder was missing and mkdirs created it.
     */
    private boolean createAppFolder() {

        Helper helper = new Helper(this);
        String appFolderPath = helper.getMobotexFolder();
        File appFolder = new File(appFolderPath);
        if (!appFolder.isDirectory()) {
            return appFolder.mkdirs();
        }
        return false;
    }


    /**
     * Collects only the permissions not yet granted. If both are granted it goes straight to
     * startWork; otherwise it requests them with code 112, and startWork waits for
     * onRequestPermissionsResult.
     */
    private void requestStoragePermissions() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<String>();
            int hasWriteExternalStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasFineLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (permissions.size() > 0) {
                Log.d("StartActivity", "hasStoragePermission = " + hasWriteExternalStoragePermission);
                Log.d("StartActivity", "permissionsList.size() = " + permissions.size());
                requestPermissions(permissions.toArray(new String[permissions.size()]), 112);
                return;
            }
        }
        startWork();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 112:
                // Only the first result is checked, and both outcomes call startWork, so startup
                // continues even when storage or location is denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startWork();
                } else {
                    // Permission Denied
                    startWork();
                }
                break;
        }
        // The superclass sees every request code, after startWork for code 112.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onDestroy() {
        Log.d("StartActivity", "onDestroy");
        super.onDestroy();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onStart() {
        super.onStart();
    }
}
