/*
 * Sends analytics events to Firebase, taking the analytics instance from the app's context on each
 * call.
 */
package com.beldario.appid1467.helper;

import android.os.Bundle;

import com.beldario.appid1467.App;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase analytics calls.
 */
public class FirebaseUtil {

    public void logEvent(String eventName, Bundle params) {
        FirebaseAnalytics.getInstance(App.getContext()).logEvent(eventName, params);
    }
}
