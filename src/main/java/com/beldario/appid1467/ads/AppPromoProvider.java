/*
 * Supplies this app's own promo entries, opens store pages and links, and decides whether ads
 * should be shown. The promo list is rebuilt from string, drawable and color values on every call.
 * Store links try the store app's URI scheme first and fall back to the web store address.
 * shouldShowAds combines the premium flag from Prefs with a connectivity check from Helper.
 */
package com.beldario.appid1467.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import com.beldario.appid1467.R;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.Prefs;

import java.util.ArrayList;

public class AppPromoProvider {

    /**
     * Each call returns a new list, so a caller that reorders or trims its copy does not affect
     * other callers.
     */
    public ArrayList<com.beldario.appid1467.start.AppItem> getAppPromos(Context context) {
        ArrayList<com.beldario.appid1467.start.AppItem> items = new ArrayList<>();
        items.add(new com.beldario.appid1467.start.AppItem(context.getString(R.string.trip_planner), context.getString(R.string.trip_planner), "com.example.tripplanner", 0, R.drawable.trip_planner_icon, R.drawable.trip_planner_no_bg, Color.parseColor("#064cff")));
        items.add(new com.beldario.appid1467.start.AppItem(context.getString(R.string.city_guides), context.getString(R.string.city_guides) + ". " + context.getString(R.string.two_thousands_cities_in_one_app), "com.example.cityguides", 0, R.drawable.guides_icon, R.drawable.guide_no_bg, Color.parseColor("#f4574b")));
        items.add(new com.beldario.appid1467.start.AppItem(context.getString(R.string.offline_maps), context.getString(R.string.get_all_offline_world_maps), "com.example.appid1467", 5, R.drawable.icon, R.drawable.maps_no_bg, Color.parseColor("#006756")));


        return items;
    }
    public void openMarket(Context context, String packageName) {
        // If no activity handles the market scheme, ActivityNotFoundException switches to the web
        // address. The fallback startActivity is outside the try, so an exception there reaches
        // the caller.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public void openLink(Context context, String link){
        // Any exception from building or starting the view intent, such as no activity for the
        // URI, ends in a toast instead of reaching the caller.
        try {
            Intent viewIntent = new Intent("android.intent.action.VIEW",
                    Uri.parse(link));
            context.startActivity(viewIntent);
        } catch (Exception e) {
            Toast.makeText(context, "Error. Wrong link.", Toast.LENGTH_LONG)
                    .show();
        }
    }

    public boolean shouldShowAds(Context context){
        boolean isInternetAvailable = new Helper(context).isInternetAvailable();
        boolean showAds = false;
        // Ads are shown only when both conditions hold. A premium user or a device without network
        // gets false.
        if(!Prefs.isPremium() && isInternetAvailable){
            showAds = true;
        }
        return showAds;
    }
}
