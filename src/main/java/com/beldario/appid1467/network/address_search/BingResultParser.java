/*
 * Uses Gson to turn a JSON geocoding result into a list of AddressItem objects. Each resource
 * gives its name as the address and its first geocode point as coordinates. Null or empty input,
 * and text Gson rejects as malformed, return null. Well-formed JSON without the expected nesting
 * returns an empty list. An item whose coordinates are missing is kept with its address alone,
 * while an item whose coordinates fail MapHelper.isPointInMap is left out.
 */
package com.beldario.appid1467.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid1467.helper.LogUtils;
import com.beldario.appid1467.map_module.MapHelper;
import com.beldario.appid1467.map_module.search.AddressItem;

import java.util.ArrayList;

public final class BingResultParser {
    private static final String LOG_TAG = "BingRequestListener";

    public ArrayList<AddressItem> parseBingAddress(String bingResultString) {
        if (bingResultString == null || bingResultString.equals("")) {
            return null;
        }
        ArrayList<AddressItem> addressList = new ArrayList<AddressItem>();

        JsonParser parser = new JsonParser();

        JsonElement jsonElement;
        try {
            jsonElement = parser.parse(bingResultString);
        } catch (JsonSyntaxException e) {
            return null;
        }

        // A top-level array or primitive is not treated as an error: it returns an empty list, not
        // null.
        JsonObject jsonObject = jsonElement.isJsonObject() ? jsonElement.getAsJsonObject() : null;
        if (jsonObject == null) {
            return addressList;
        }
        Log.d(LOG_TAG, "json= " + jsonObject);

        // Gson returns null here when the member is absent, so a missing level at any depth ends
        // in an empty list.
        JsonArray resourceSetsArray = jsonObject.getAsJsonArray("resourceSets");
        if (resourceSetsArray == null) {
            return addressList;
        }

        if (resourceSetsArray.size() <= 0) {
            return addressList;
        }

        // Only the first resource set is read; any later sets are ignored.
        JsonElement resourceSetsItem = resourceSetsArray.get(0);
        JsonObject resourceSetsItemObject = resourceSetsItem.getAsJsonObject();
        if (resourceSetsItemObject == null) {
            return addressList;
        }

        JsonArray resourcesArray = resourceSetsItemObject.getAsJsonArray("resources");
        if (resourcesArray == null) {
            return addressList;
        }

        if (resourcesArray.size() <= 0) {
            return addressList;
        }

        // The earlier list is still empty at this point, so replacing it loses nothing.
        addressList = new ArrayList<AddressItem>();

        for (int i = 0; i < resourcesArray.size(); i++) {

            AddressItem addressItem = new AddressItem();

            JsonElement resourcesItem = resourcesArray.get(i);

            JsonObject resourceItemObject = resourcesItem.getAsJsonObject();
            LogUtils.debug(LOG_TAG, "resourcesItem: " + resourceItemObject);

            JsonElement resourceName = resourceItemObject.get("name");
            // Each resource must carry a name. JsonObject.get returns null when it is absent, and
            // getAsString on that null throws an exception that leaves the method.
            String nameString = resourceName.getAsString();
            addressItem.setAddress(nameString);

            JsonArray geocodePointsArray = resourceItemObject.getAsJsonArray("geocodePoints");
            // An item without geocodePoints is still added, holding only its address.
            if (geocodePointsArray == null) {
                addressList.add(addressItem);
                continue;
            }

            if (geocodePointsArray.size() == 0) {
                addressList.add(addressItem);
                continue;
            }

            JsonElement geocodePointsItem = geocodePointsArray.get(0);
            JsonObject geocodePointsItemObject = geocodePointsItem.getAsJsonObject();

            JsonArray coordinatesArray = geocodePointsItemObject.getAsJsonArray("coordinates");
            LogUtils.debug(LOG_TAG, "coordinates: " + coordinatesArray);
            if (coordinatesArray == null) {
                addressList.add(addressItem);
                continue;
            }

            // Two values are needed, so an array with a single number counts as having no
            // coordinates.
            if (coordinatesArray.size() <= 1) {
                addressList.add(addressItem);
                continue;
            }

            // Coordinates are read latitude first. For example, [55.75, 37.62] gives latitude
            // 55.75 and longitude 37.62.
            JsonElement latitudeItem = coordinatesArray.get(0);
            double latitude = latitudeItem.getAsDouble();
            JsonElement longitudeItem = coordinatesArray.get(1);
            double longitude = longitudeItem.getAsDouble();

            // A point outside the map area drops the whole item, unlike missing coordinates, which
            // keep it.
            if (!MapHelper.isPointInMap(latitude, longitude)) {
                continue;
            }
            LogUtils.debug(LOG_TAG, "Point on map");

            addressItem.setLatitude(latitude);
            addressItem.setLongitude(longitude);
            addressList.add(addressItem);

        }

        return addressList;
    }
}
