/*
 * Uses Gson to turn a JSON geocoder response into AddressItem objects. It walks response, then
 * GeoObjectCollection, then featureMember, and reads each GeoObject's address text and Point
 * position. Null or empty input and malformed JSON return null, while a missing upper level
 * returns an empty list. The pos string holds longitude before latitude, the reverse of the order
 * set on AddressItem. An item without a Point keeps only its address, and an item whose parsed
 * point fails MapHelper.isPointInMap is dropped.
 */
package com.beldario.appid1467.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid1467.map_module.MapHelper;
import com.beldario.appid1467.map_module.search.AddressItem;

import java.util.ArrayList;

public class YandexResultParser {
    private static final String LOG_TAG = "YandexResultParser";

    public ArrayList<AddressItem> parseYandexAddress(String yandexResult) {

        if (yandexResult == null || yandexResult.equals("")) {
            return null;
        }
        ArrayList<AddressItem> addressList = new ArrayList<AddressItem>();

        JsonParser parser = new JsonParser();

        JsonElement jsonElement;
        try {
            jsonElement = parser.parse(yandexResult);
        } catch (JsonSyntaxException e) {
            return null;
        }

        JsonObject jsonObject = jsonElement.isJsonObject() ? jsonElement.getAsJsonObject() : null;
        if (jsonObject == null) {
            return addressList;
        }
        Log.d(LOG_TAG, "json= " + jsonObject);

        JsonObject responseObject = jsonObject.getAsJsonObject("response");
        if (responseObject == null) {
            return addressList;
        }

        JsonObject geoObjectCollectionObject = responseObject.getAsJsonObject("GeoObjectCollection");
        if (geoObjectCollectionObject == null) {
            return addressList;
        }

        JsonArray featureMember = geoObjectCollectionObject.getAsJsonArray("featureMember");
        if (featureMember == null) {
            return addressList;
        }
        // The list built earlier is still empty here, so replacing it discards nothing.
        addressList = new ArrayList<AddressItem>();

        for (int i = 0; i < featureMember.size(); i++) {
            JsonElement featureMemberItem = featureMember.get(i);
            JsonObject featureMemberItemObject = featureMemberItem.getAsJsonObject();
            if (featureMemberItemObject == null) {
                continue;
            }

            // Every feature member must contain GeoObject. get returns null for a missing member,
            // and the next call then throws an exception that escapes the method.
            JsonElement geoObjectElement = featureMemberItemObject.get("GeoObject");
            JsonObject geoObject = geoObjectElement.getAsJsonObject();
            if (geoObject == null) {
                continue;
            }

            AddressItem addressItem = new AddressItem();

            // The address comes from metaDataProperty.GeocoderMetaData.text. A GeoObject missing
            // either of these members raises an exception out of the method, just as a missing
            // GeoObject does.
            JsonElement metaDataProperty = geoObject.get("metaDataProperty");
            JsonObject metaDataPropertyObject = metaDataProperty.getAsJsonObject();
            if (metaDataPropertyObject != null) {
                JsonElement geocoderMetaData = metaDataPropertyObject.get("GeocoderMetaData");
                JsonObject geocoderMetaDataObject = geocoderMetaData.getAsJsonObject();
                if (geocoderMetaDataObject != null) {
                    JsonElement address = geocoderMetaDataObject.get("text");
                    String addressString = address.getAsString();
                    addressItem.setAddress(addressString);
                }
            }

            JsonObject pointObject = geoObject.getAsJsonObject("Point");
            if (pointObject == null) {
                addressList.add(addressItem);
                continue;
            }

            JsonElement posElement = pointObject.get("pos");
            String positionString = posElement.getAsString();
            if (positionString == null) {
                addressList.add(addressItem);
                continue;
            }
            // Characters before the first space go to longitudeString, and every non-space
            // character after it goes to latitudeString. For example, "37.62 55.75" gives
            // longitude 37.62 and latitude 55.75.
            boolean delimiterAppeared = false;
            String longitudeString = "";
            String latitudeString = "";
            for (int stringPositionIndex = 0; stringPositionIndex < positionString.length(); stringPositionIndex++) {
                char c = positionString.charAt(stringPositionIndex);
                if (c == ' ') {
                    delimiterAppeared = true;
                } else if (delimiterAppeared == false) {
                    longitudeString += c;
                } else {
                    latitudeString += c;
                }
            }

            Log.d(LOG_TAG, "longitudeString= " + longitudeString);
            Log.d(LOG_TAG, "latitudeString= " + latitudeString);

            // A part that is empty or not a number stays 0, so the point reaches isPointInMap with
            // 0 on that axis.
            double latitude = 0;
            try {
                latitude = Double.parseDouble(latitudeString);
            } catch (NumberFormatException e) {
            }

            double longitude = 0;
            try {
                longitude = Double.parseDouble(longitudeString);
            } catch (NumberFormatException e) {
            }

            // A point outside the map area drops the whole item instead of keeping its address.
            boolean isPointInMap = MapHelper.isPointInMap(latitude, longitude);
            if (!isPointInMap) {
                continue;
            }

            addressItem.setLatitude(latitude);
            addressItem.setLongitude(longitude);

            addressList.add(addressItem);
        }

        return addressList;
    }
}
