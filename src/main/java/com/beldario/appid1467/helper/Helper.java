package com.beldario.appid1467.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * App folder, connectivity, storage and language helpers.
 */
public class Helper {

    /** Languages the database has "map_name_<lang>" columns for; others fall back to "en". */
    private static final List<String> DB_LANGUAGES = Arrays.asList("en", "de", "es", "fr", "it", "ja", "ko", "pt", "ru", "zh");

    private final Context context;

    public Helper(Context context) {
        this.context = context;
    }

    /**
     * The app's data folder on external storage (maps, map zips, pictures, alert files), ending in
     * "/".
     */
    public String getMobotexFolder() {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return base.getAbsolutePath() + "/mobotex/";
    }

    public boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /** True when the external storage, where the database is downloaded, has room for it. */
    public boolean isHaveFreeSpaceForDb(MyPreferencesManager preferences) {
        return getTotalSpaceOnStorage() >= getDbSize(preferences);
    }

    /** Size of the server's database in bytes, from the menu JSON. */
    public long getDbSize(MyPreferencesManager preferences) {
        return (long) preferences.loadFloatPreferences("db_size_server");
    }

    /** Free bytes on the external storage. */
    public long getTotalSpaceOnStorage() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getAvailableBytes();
        }
        return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
    }

    /**
     * The language of the content: the one picked in the settings ("user_lang_pref"), else the
     * system one, as long as the database has it; otherwise "en".
     */
    public String getPersistLang() {
        String lang = new MyPreferencesManager(context).loadStringPreferences("user_lang_pref");
        if (lang.isEmpty()) {
            lang = Locale.getDefault().getLanguage();
        }
        if (!DB_LANGUAGES.contains(lang)) {
            return "en";
        }
        return lang;
    }

    public float dipToPixel(float dip) {
        return dip * context.getResources().getDisplayMetrics().density;
    }
}
