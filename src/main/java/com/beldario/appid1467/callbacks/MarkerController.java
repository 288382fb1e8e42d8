package com.beldario.appid1467.callbacks;

import android.util.SparseArray;

import com.beldario.appid1467.objects.Marker;

import java.util.HashMap;

public interface MarkerController {

    void loadMarkers();

    boolean hasMarkers();

    void onMarkersReady();

    void pauseMarkers();

    void selectMarker();

    void addMarker(Marker marker);

    /**
     * addMarkerSet takes a SparseArray keyed by int, with a string map per entry.
     */
    boolean addMarkerSet(SparseArray<HashMap<String, String>> markers);

    void openMarkerFromMap(HashMap<String, String> map);

    /**
     * hasMarkerWithId and isMarkerVisible both look markers up by String id.
     */
    boolean hasMarkerWithId(String id);

    void startLocationUpdates(int offsetY);

    boolean isMarkerVisible(String id);
}
