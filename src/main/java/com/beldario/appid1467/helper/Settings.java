package com.beldario.appid1467.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.beldario.appid1467.App;

import java.io.File;

/**
 * App id, database file names and the server addresses the app downloads from.
 */
public class Settings {

    /** The app's own region id, used until BinderHelper.openRegion stores another one. */
    private static final String DEFAULT_APP_ID = "1467";

    /**
     * Optional address of the server, e.g. "http://127.0.0.1:8080". When set, every server URL the
     * app uses is sent there instead (see serverUrl).
     */
    private static final String SERVER_URL_KEY = "server_url";

    /**
     * Returns the current region id: the one BinderHelper.openRegion stored under "APP_ID", or the
     * app's own id. Never "".
     */
    public String getAppId(Context context) {
        String appId = new MyPreferencesManager(context).loadStringPreferences("APP_ID");
        if (appId.isEmpty()) {
            return DEFAULT_APP_ID;
        }
        return appId;
    }

    /**
     * Returns the main database: the full path of the expansion (patch obb) database when that file
     * exists, otherwise the bare name of the copy from assets in the databases folder.
     */
    public String getDbFileName(Context context, String tag) {
        String obbDbPath = getExpansionFilePath(context, "patch");
        if (new File(obbDbPath).exists()) {
            Log.d(tag, "db: " + obbDbPath);
            return obbDbPath;
        }
        String dbName = getDbFileNameIfDbNotExisting(context);
        Log.d(tag, "no obb db, db: " + dbName);
        return dbName;
    }

    /** Bare file name, in the databases folder, of the database copied from assets/main.sqlite. */
    public String getDbFileNameIfDbNotExisting(Context context) {
        return "main_" + getAppId(context) + ".sqlite";
    }

    /** Address of the central menu JSON for an app id. */
    public static String getCenterMenuUrl(String appId) {
        return serverUrl("http://maps.example/api/GetDetailsJ?appId=" + appId + "&v=2");
    }

    /** Address of the database download, from the menu JSON; "" when none is stored. */
    public String getSqliteUrl(Context context) {
        return serverUrl(new MyPreferencesManager(context).loadStringPreferences("sqlite_url"));
    }

    /** True when the name is a full path rather than a name inside the databases folder. */
    public static boolean isDbPath(String dbName) {
        return dbName.startsWith(File.separator);
    }

    /**
     * Returns the URL with its scheme, host and port replaced by the "server_url" setting, e.g.
     * "http://maps.example/api/x?a=1" becomes "http://127.0.0.1:8080/api/x?a=1". Without the
     * setting, or for a string that is not an absolute URL, the URL is returned unchanged.
     */
    public static String serverUrl(String url) {
        String server = new MyPreferencesManager(App.getContext()).loadStringPreferences(SERVER_URL_KEY);
        Uri uri = Uri.parse(url);
        if (server.isEmpty() || uri.getScheme() == null || uri.getEncodedAuthority() == null) {
            return url;
        }
        Uri serverUri = Uri.parse(server);
        return uri.buildUpon()
                .scheme(serverUri.getScheme())
                .encodedAuthority(serverUri.getEncodedAuthority())
                .build()
                .toString();
    }

    /**
     * Where the expansion file of a type ("main" or "patch") of this version lives:
     * obb dir + "/<type>.<versionCode>.<package>.obb". The "patch" one is the expansion database.
     */
    public String getExpansionFilePath(Context context, String type) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Settings", "" + e);
        }
        return context.getObbDir() + "/" + type + "." + versionCode + "." + context.getPackageName() + ".obb";
    }
}
