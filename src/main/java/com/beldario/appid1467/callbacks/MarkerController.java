package com.beldario.appid1467.callbacks;

import android.util.SparseArray;

import com.beldario.appid1467.objects.Marker;

import java.util.HashMap;

public interface MarkerController {

    void loadMarkers();

    boolean hasMarkers();

    void onMarkersReady();

    void pauseMarkers();

    void reset();

    void selectMarker();

    boolean isUpdating();

    void refreshMarkers();

    void addMarker(Marker marker);

    /**
     * addMarkerSet and replaceMarkerSet both take a SparseArray keyed by int, with a string map
     * per entry.
     */
    boolean addMarkerSet(SparseArray<HashMap<String, String>> markers);

    void animateMarkers();

    void abortMarkers();

    boolean isMarkerSelected();

    void showMarkerInfo(HashMap<String, String> map);

    void bindMarker(Marker marker);

    boolean replaceMarkerSet(SparseArray<HashMap<String, String>> markers);

    /**
     * hasMarkerWithId, existsMarker and isMarkerVisible all look markers up by String id.
     */
    boolean hasMarkerWithId(String id);

    void removeMarker(int offsetY);

    void hideMarker(Marker marker);

    boolean isMarkerVisible(String id);

    boolean existsMarker(String id);

    boolean isReady();
}
