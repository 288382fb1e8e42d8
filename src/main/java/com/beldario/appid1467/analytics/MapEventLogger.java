package com.beldario.appid1467.analytics;

import android.content.Context;
import android.os.Bundle;

import com.beldario.appid1467.helper.FirebaseUtil;
import com.beldario.appid1467.views.MapController;

/**
 * The map screen's analytics events, each with the app id and whether the offline map is open.
 */
public class MapEventLogger {
    private final FirebaseUtil firebaseUtil = new FirebaseUtil();
    private MapController mapController;

    public MapEventLogger(Context context, MapController mapController) {
        this.mapController = mapController;
    }

    public void logAppStart(String appId) {
        log("app_start", appId);
    }

    public void logUuidCreated(String appId) {
        log("uuid_created", appId);
    }

    public void logOfflineMapOpened(int mapId, String appId) {
        Bundle params = params(appId);
        params.putInt("map_id", mapId);
        firebaseUtil.logEvent("offline_map_opened", params);
    }

    /** The screen is closing: later events no longer ask its map. */
    public void close() {
        mapController = null;
    }

    private void log(String event, String appId) {
        firebaseUtil.logEvent(event, params(appId));
    }

    private Bundle params(String appId) {
        Bundle params = new Bundle();
        params.putString("app_id", appId);
        params.putBoolean("map_ready", mapController != null && mapController.isReady());
        return params;
    }
}
