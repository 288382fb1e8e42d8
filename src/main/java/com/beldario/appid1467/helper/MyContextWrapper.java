package com.beldario.appid1467.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * A Context whose resources use the language the user picked in the settings.
 */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    /**
     * Wraps the context so that its resources use the given language code, e.g. "de". An empty code
     * keeps the system language.
     */
    public static ContextWrapper wrap(Context context, String language) {
        if (!language.isEmpty()) {
            Locale locale = new Locale(language);
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(locale);
                context = context.createConfigurationContext(configuration);
            } else {
                configuration.locale = locale;
                context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
            }
        }
        return new MyContextWrapper(context);
    }
}
