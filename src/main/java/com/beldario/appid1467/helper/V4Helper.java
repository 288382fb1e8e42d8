package com.beldario.appid1467.helper;

import java.util.HashSet;
import java.util.Set;

/**
 * Some regions' offline maps are published only in the v4 format: the "-v4.zip" download, routed
 * without contraction hierarchies. All others use v3.
 */
public class V4Helper {

    /** Ids of the regions whose map is v4; none is known yet. */
    private static final Set<String> V4_APP_IDS = new HashSet<>();

    public static boolean isMapMustV4(String appId) {
        return V4_APP_IDS.contains(appId);
    }
}
