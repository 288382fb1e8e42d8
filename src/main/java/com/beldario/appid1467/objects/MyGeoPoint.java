package com.beldario.appid1467.objects;

import java.io.Serializable;

/**
 * A point to show on the map, with the zoom and label to show it with. Passed in intents and saved
 * state, hence Serializable.
 */
public class MyGeoPoint implements Serializable {

    private final double latitude;
    private final double longitude;
    private final int zoom;
    private final String label;

    public MyGeoPoint(double latitude, double longitude, int zoom, String label) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
        this.label = label;
    }

    /** A point with no zoom (0) and no label (""). */
    public MyGeoPoint(double latitude, double longitude) {
        this(latitude, longitude, 0, "");
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    public String getLabel() {
        return label;
    }
}
