/*
 * Handles region binding on the map. It keeps a bounding box read from preferences, looks up which
 * region rectangle in a JSON file contains a point, and records a chosen region before launching
 * StartActivity. The constructor loads the borders, and loadBorders can be called again to refresh
 * them. findRegionAt reports a match only through the listener from setListener, so a match found
 * before setListener is called is dropped.
 */
package com.beldario.appid1467.binder_module;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1467.callbacks.EventSender;
import com.beldario.appid1467.callbacks.StringPairListener;
import com.beldario.appid1467.helper.LogUtils;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.objects.MyGeoPoint;
import com.beldario.appid1467.start.JsonMenuLoader;
import com.beldario.appid1467.start.StartActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class BinderHelper {

    /**
     * When non-null, readRegionJson returns this instead of reading its file, whatever file name
     * it is given.
     */
    Object cachedJson = null;
    /**
     * All four borders default to 0.0. With every border at zero, isInsideBorders is false for
     * every point, because its strict comparisons cannot hold between equal bounds.
     */
    private double leftBorder = 0.0;
    private double bottomBorder = 0.0;
    private double rightBorder = 0.0;
    private double topBorder = 0.0;
    private MyPreferencesManager preferences;
    private StringPairListener listener;


    public BinderHelper(MyPreferencesManager preferences){
        this.preferences = preferences;
        loadBorders();
    }

    /**
     * Each preference is handled on its own. A null or empty value keeps the current border, and
     * an unparseable value resets it to 0.0. For example, "12.5" gives 12.5 and "abc" gives 0.0.
     */
    public void loadBorders(){
        String left = preferences.loadStringPreferences("map_border_left");
        String bottom = preferences.loadStringPreferences("map_border_bottom");
        String right = preferences.loadStringPreferences("map_border_right");
        String top = preferences.loadStringPreferences("map_border_top");

        if(left != null && !left.equals("")){
            try{
                leftBorder = Double.parseDouble(left);
            }catch (NumberFormatException e){
                leftBorder = 0.0;
            }
        }
        if(bottom != null && !bottom.equals("")){
            try{
                bottomBorder = Double.parseDouble(bottom);
            }catch (NumberFormatException e){
                bottomBorder = 0.0;
            }
        }
        if(right != null && !right.equals("")){
            try{
                rightBorder = Double.parseDouble(right);
            }catch (NumberFormatException e){
                rightBorder = 0.0;
            }
        }
        if(top != null && !top.equals("")){
            try{
                topBorder = Double.parseDouble(top);
            }catch (NumberFormatException e){
                topBorder = 0.0;
            }
        }

    }

    public void openRegion(EventSender baseActivity, Activity activity, String region, String name, MyGeoPoint geoPoint, ClickSource clickSource){
        String category = "region";

        String source;
        // Maps the click source to the analytics action. Drawer, like any value not matched
        // earlier, becomes "drawer click".
        if(clickSource.equals(ClickSource.BinderModule)){
            source = "item click";
        } else if(clickSource.equals(ClickSource.MapBinding)){
            source = "map click";
        } else if(clickSource.equals(ClickSource.Scheme)){
            source = "scheme click";
        } else {
            source = "drawer click";
        }


        String label= "ID = " + region;
        baseActivity.sendEvent(category, source, label);

        // The display name is stored under a per-region key only when supplied, so a null name
        // keeps any name saved earlier.
        if(name != null){
            String nameKey = "region_bind_activity_name_" + region;
            preferences.saveStringPreferences(nameKey, name);
        }

        String key = "APP_ID";

        preferences.saveStringPreferences(key, region);

        String preferenceKey = "region_click_id";

        // A never-saved set comes back null and is replaced by a new one. Adding an id already
        // present leaves the set unchanged.
        Set<String> ids = preferences.loadStringSet(preferenceKey);
        if(ids == null){
            ids = new HashSet<>();
        }
        ids.add(region);
        preferences.saveStringSet(preferenceKey, ids);

        Intent intent = new Intent(activity, StartActivity.class);
        intent.putExtra("is_need_easymap_activity", true);
        intent.putExtra("refresh_map", true);
        // my_geo_point is attached only for a non-null point, so the receiving activity must treat
        // it as optional.
        if(geoPoint != null){
            intent.putExtra("my_geo_point", geoPoint);
        }

        JsonMenuLoader loader = new JsonMenuLoader(activity, preferences, region);
        // The cached menu JSON for the region, if any, is handed back to the loader before
        // StartActivity is launched.
        JSONObject cache = loader.loadCached();
        if (cache != null) {
            loader.setCached(cache);
        }

        activity.startActivity(intent);
    }

    public void setListener(StringPairListener listener){
        this.listener = listener;
    }

    // Notifies the listener about the first region whose bounds contain the given point.
    public void findRegionAt(double longitude, double latitude, String json){

        // The json argument is a file path. A read or parse failure yields null, and the method
        // returns without notifying the listener.
        Object object = readRegionJson(json);

        if(object == null){
            return;
        }

        // The top-level value must be a JSON array of region objects. Null entries and entries
        // missing any of the four coordinates are skipped.
        JSONArray  regionJsons = (JSONArray) object;
        for (int i=0; i<regionJsons.size(); i++){
            JSONObject regionJson = (JSONObject) regionJsons.get(i);
            if(regionJson == null){
                continue;
            }

            Object coordinate1Object = regionJson.get("coordinate_1");
            Object coordinate2Object = regionJson.get("coordinate_2");
            Object coordinate3Object = regionJson.get("coordinate_3");
            Object coordinate4Object = regionJson.get("coordinate_4");

            if(coordinate1Object == null || coordinate2Object == null || coordinate3Object == null || coordinate4Object == null){
                continue;
            }

            // coordinate_1 and coordinate_3 bound latitude, and coordinate_2 and coordinate_4
            // bound longitude, all with strict comparisons. Example: with bounds 10, 20, 11, 21,
            // the point lat 10.5, lon 20.5 matches, while lat 10.0 does not.
            double coordinate1 = Double.valueOf(coordinate1Object.toString());
            double coordinate2 = Double.valueOf(coordinate2Object.toString());
            double coordinate3 = Double.valueOf(coordinate3Object.toString());
            double coordinate4 = Double.valueOf(coordinate4Object.toString());

            if(coordinate1 < latitude && coordinate3 > latitude && coordinate2 < longitude && coordinate4 > longitude){

                // The first containing region ends the search even if its name or id is missing,
                // so a later overlapping region is never tried.
                Object nameObject = regionJson.get("name");
                if(nameObject == null){
                    return;
                }
                String name = nameObject.toString();
                Object regionIdObject = regionJson.get("id");
                if(regionIdObject == null){
                    return;
                }

                String regionId = regionIdObject.toString();

                // With no listener set, the match is found but discarded.
                if (listener != null) {
                    listener.onPairReceived(name, regionId);
                }
                return;
            }
        }
    }

    private Object readRegionJson(String fileName){
        if(cachedJson != null){
            return cachedJson;
        }

        String json;

        try{
            File file = new File(fileName);
            // Reads the whole file as one string in the platform default charset.
            json = FileUtils.readFileToString(file);
        } catch (IOException e){
            Log.d("BindHelper", "File read failed: " + e.toString());
            return null;
        }

        JSONParser parser = new JSONParser();
        try {
            return parser.parse(json);
        } catch (ParseException e) {
            return null;
        }
    }

    public boolean isInsideBorders(double latitude, double longitude){
        LogUtils.debug("BindHelper", "leftBorder: " + leftBorder);
        LogUtils.debug("BindHelper", "rightBorder: " + rightBorder);
        LogUtils.debug("BindHelper", "bottomBorder: " + bottomBorder);
        LogUtils.debug("BindHelper", "topBorder: " + topBorder);
        LogUtils.debug("BindHelper", "longitude: " + longitude);
        LogUtils.debug("BindHelper", "latitude: " + latitude);

        // Points on an edge count as outside. Longitude must lie strictly between left and right,
        // and latitude strictly between bottom and top.
        if(leftBorder < longitude && longitude < rightBorder && latitude > bottomBorder && latitude < topBorder){
            return true;
        } else {
            return false;
        }
    }

    /**
     * openRegion turns each value into the analytics action sent with the region event.
     */
    public enum ClickSource {BinderModule, MapBinding, Drawer, Scheme}

}
