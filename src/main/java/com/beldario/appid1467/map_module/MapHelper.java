package com.beldario.appid1467.map_module;

import com.beldario.appid1467.App;
import com.beldario.appid1467.binder_module.BinderHelper;
import com.beldario.appid1467.helper.MyPreferencesManager;

public class MapHelper {

    /**
     * True when the point lies strictly inside the map borders that the menu JSON stored
     * (map_border_left/right/top/bottom). With no borders stored no point is inside.
     */
    public static boolean isPointInMap(double latitude, double longitude) {
        return new BinderHelper(new MyPreferencesManager(App.getContext())).isInsideBorders(latitude, longitude);
    }
}
