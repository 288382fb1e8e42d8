package com.beldario.appid1467.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.beldario.appid1467.App;

/**
 * The app with all offline world maps in one.
 */
public class AllInOne {

    private static final String PACKAGE_NAME = "com.example.appid1467";

    /**
     * Opens the store page of the all-in-one app, in the store app when there is one, otherwise in
     * the browser. The source is sent as the referrer's utm_source.
     */
    public static void openInAppStore(String source) {
        Context context = App.getContext();
        String query = "?id=" + PACKAGE_NAME + "&referrer=utm_source%3D" + Uri.encode(source);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details" + query)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details" + query)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
