/*
 * Plain data holder for one route end, with a name, coordinates and a flag for the user's own
 * position. It is Serializable so it can be written out with Java serialization.
 */
package com.beldario.appid1467.objects;

import java.io.Serializable;

/**
 * One end of a route: a named point, or the user's own position.
 */
public class Direction implements Serializable {

    /**
     * Starts as "" so getName returns a non-null value until setName is given null.
     */
    private String name = "";
    private double latitude;
    private double longitude;
    /**
     * False by default; the coordinates start at 0, 0 until they are set.
     */
    private boolean myPosition;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isMyPosition() {
        return myPosition;
    }

    public void setMyPosition(boolean myPosition) {
        this.myPosition = myPosition;
    }
}
