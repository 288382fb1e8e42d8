package com.beldario.appid1467;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application Context for the static helpers (Prefs, GDPR, AllInOne, FirebaseUtil,
 * MapHelper, Settings.serverUrl), which are called without one.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
