/*
 * Formats millisecond timestamps as long dates with the default locale's month names, putting the
 * day first for Russian and the month first for every other language.
 */
package com.beldario.appid1467.preferences;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatter {
    SimpleDateFormat formatter;

    public DateFormatter() {
        String pattern;
        String locale = Locale.getDefault().getLanguage();
        if (locale.equals("ru"))
            pattern = "dd MMMM yyyy";
        else
            pattern = "MMMM dd yyyy";

        // The language is read once here, so a locale change after construction does not affect
        // this formatter.
        formatter = new SimpleDateFormat(pattern, Locale.getDefault());
    }

    public String formatDate(long date) {
        return formatter.format(date);
    }
}
