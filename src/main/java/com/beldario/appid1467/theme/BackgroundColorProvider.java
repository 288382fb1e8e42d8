package com.beldario.appid1467.theme;

import android.content.Context;
import android.util.TypedValue;

import com.beldario.appid1467.R;

/**
 * The app's theme colour, shown behind the start screen, the map's bars and the region binder.
 */
public class BackgroundColorProvider {

    private final Context context;

    public BackgroundColorProvider(Context context) {
        this.context = context;
    }

    /** The theme's colorPrimary as an ARGB int, or 0 when the context's theme has none. */
    public int getBackgroundColor() {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            return value.data;
        }
        return 0;
    }
}
