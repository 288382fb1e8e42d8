package com.beldario.appid1467.callbacks;

import android.util.SparseArray;

import com.beldario.appid1467.objects.Marker;

import java.util.HashMap;

public interface MarkerController {

    void showInfoWindowProgress();

    boolean hideInfoWindowProgress();

    void showNoInternetMessage();

    void hideInfoWindow();

    void refreshPointLayers();

    void editMarker(Marker marker);

    /**
     * setMarkerSets takes a SparseArray keyed by int, with a string map per entry.
     */
    boolean setMarkerSets(SparseArray<HashMap<String, String>> markers);

    void openMarkerFromMap(HashMap<String, String> map);

    /**
     * setMarkerName gives the info window its name and title, setMarkerId its point's id.
     */
    boolean setMarkerName(String name);

    void startPurchase(int delay);

    boolean setMarkerId(String id);
}
