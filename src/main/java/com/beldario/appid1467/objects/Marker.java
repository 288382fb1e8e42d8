package com.beldario.appid1467.objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Random;

/**
 * A point on the map, as stored in a markers or user-points row.
 */
public class Marker implements Serializable {

    private String serverId;
    private String name;
    private double latitude;
    private double longitude;

    public Marker() {
    }

    /**
     * Builds the marker from a database row ("server_id", "name", "latitude", "longitude"). A row
     * without latitude or longitude throws NullPointerException.
     */
    public Marker(HashMap<String, String> row) {
        serverId = row.get("server_id");
        name = row.get("name");
        latitude = Double.parseDouble(row.get("latitude"));
        longitude = Double.parseDouble(row.get("longitude"));
    }

    /** Gives a marker that has no database row yet a random server id, as user points get. */
    public void generateRandomId() {
        serverId = String.valueOf(new Random().nextInt());
    }

    public String getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
