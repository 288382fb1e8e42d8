/*
 * Writes debug messages to the Android log under the caller's tag.
 */
package com.beldario.appid1467.helper;

import android.util.Log;

public class LogUtils {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
