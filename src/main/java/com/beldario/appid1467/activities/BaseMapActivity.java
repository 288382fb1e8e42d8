/*
 * Base map screen that sets up the shared layout, map controller, billing, analytics and
 * offline-map helpers in onCreate, then gives its subclasses helper methods to call. The order of
 * setup matters: preferences exist before anything reads them, the app id is loaded before the
 * UUID check and the offline-map helper, and launch-intent extras are read last into the request
 * fields. Access to the offline map is limited by a trial counter kept in preferences plus a
 * process-wide flag, and checkOfflineMapAccess, showTriesLeftToast and showPremiumDialog all share
 * that counter. The path helpers build the extracted map's location from the stored map name.
 */
package com.beldario.appid1467.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1467.R;
import com.beldario.appid1467.helper.FirebaseUtil;
import com.beldario.appid1467.helper.FlurryUtil;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.LangHelper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Prefs;
import com.beldario.appid1467.helper.Settings;
import com.beldario.appid1467.objects.Marker;
import com.beldario.appid1467.views.BigCircleView;
import com.beldario.appid1467.views.SmallCircleView;
import com.beldario.appid1467.callbacks.Callback;
import com.beldario.appid1467.premium.BillingHelper;
import com.beldario.appid1467.premium.PremiumChecker;
import com.beldario.appid1467.binder_module.BinderHelper;
import com.beldario.appid1467.expansion.OfflineMapHelper;
import com.beldario.appid1467.views.MapController;
import com.beldario.appid1467.analytics.MapEventLogger;
import com.beldario.appid1467.theme.BackgroundColorProvider;
import com.beldario.appid1467.layout.ActivityViews;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public abstract class BaseMapActivity extends android.support.v7.app.AppCompatActivity implements Callback {
    protected Helper helper;
    private PremiumChecker premiumChecker;
    /**
     * Static, so it is shared by every instance in the process: the trial dialog is shown at most
     * once per process, even if the activity is recreated.
     */
    private static boolean dialogShown = false;
    protected BillingHelper billingHelper;
    protected MyPreferencesManager preferencesManager;
    protected BinderHelper preferenceBinder;
    protected OfflineMapHelper mapFileManager;
    protected FirebaseUtil firebaseUtil;

    public static boolean offlineMode = false;

    /**
     * The request fields are filled by readIntentExtras from the launch intent. A latitude and
     * longitude that are both zero mean no location was requested (see hasRequestedLocation).
     */
    protected double requestLatitude = 0;
    protected double requestLongitude = 0;
    protected int requestZoom = 0;
    protected String requestLabel = "";

    protected LangHelper langHelper;

    protected String appId = "";
    protected String searchQuery ="";

    /**
     * While this is null, createMarkerFromLocation returns null and no point can be made from my
     * position.
     */
    protected Location lastLocation = null;
    protected MapEventLogger mapEventLogger;

    protected int backgroundColor;
    protected ActivityViews layoutHolder;
    protected MapController mapController;

    /**
     * Pixel sizes converted from dp values in onCreate; the int cast drops any fraction.
     */
    protected int smallPadding;
    protected int mediumPadding;
    protected int largePadding;
    protected int xLargePadding;
    protected int xxLargePadding;
    protected int maxPadding;

    protected FragmentManager fragmentManager;

    /**
     * Stays null in this class; the zip-status callback and subclasses check it for null before
     * writing.
     */
    protected TextView zipStatusView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Created before super.attachBaseContext, so it already exists when onCreate builds
        // LangHelper, BinderHelper and OfflineMapHelper from it.
        preferencesManager = new MyPreferencesManager(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set first, because every findViewById call below looks in this
        // layout.
        this.setContentView(R.layout.drawer_n_activity);

        firebaseUtil = new FirebaseUtil();
        fragmentManager = getSupportFragmentManager();
        premiumChecker = new PremiumChecker();
        billingHelper = new BillingHelper(this, false);
        billingHelper.restorePurchasesDelayed();
        helper = new Helper(this);
        langHelper = new LangHelper(preferencesManager);
        preferenceBinder = new BinderHelper(preferencesManager);
        final FrameLayout mapContainer = findViewById(R.id.open_gl_map_container);
        final BigCircleView plusButton = findViewById(R.id.open_gl_plus);
        final BigCircleView minusButton = findViewById(R.id.open_gl_minus);
        final BigCircleView circleButton = findViewById(R.id.open_gl_circle);
        final BigCircleView myPositionButton = findViewById(R.id.open_gl_my_position);
        final SmallCircleView compassButton = findViewById(R.id.open_gl_compass);
        final SmallCircleView threeDButton = findViewById(R.id.open_gl_3d);
        final CardView relationsCard = findViewById(R.id.open_gl_relations_card);
        final Button relationsBackButton = findViewById(R.id.open_gl_relations_btn_back);
        final LinearLayout bigCirclesContainer = findViewById(R.id.open_gl_big_circles);
        final TextView licenseText = findViewById(R.id.license_text);
        final FrameLayout compassContainer = findViewById(R.id.open_gl_compass_container);
        final FrameLayout poiContainer = findViewById(R.id.open_gl_poi_container);
        final FrameLayout threeDContainer = findViewById(R.id.open_gl_3d_container);
        final Toolbar searchToolbar = findViewById(R.id.open_gl_toolbar);
        final CoordinatorLayout mapMainLayout = findViewById(R.id.map_main);
        final FrameLayout mapFrameContainer = findViewById(R.id.map_frame_container);
        final ListView resultContainer = findViewById(R.id.open_gl_results_container);
        final TextView noSearchResultMessage = findViewById(R.id.open_gl_no_search_result);
        final FrameLayout adsContainer = findViewById(R.id.open_gl_ads_container);

        // Groups the views so the map controller and subclasses can reach them through a single
        // holder.
        layoutHolder = new ActivityViews(
            plusButton,
            minusButton,
            circleButton,
            myPositionButton,
            compassButton,
            threeDButton,
            relationsCard,
            relationsBackButton,
            bigCirclesContainer,
            licenseText,
            mapContainer,
            compassContainer,
            poiContainer,
            threeDContainer,
            searchToolbar,
            mapMainLayout,
            mapFrameContainer,
            resultContainer,
            noSearchResultMessage,
            adsContainer
        );
        backgroundColor = new BackgroundColorProvider(this).getBackgroundColor();
        // The controller gets the views and the background color, and is initialized before show
        // is called; the container is painted black between those two steps.
        mapController = new MapController(this, layoutHolder, backgroundColor);
        mapController.initialize();
        layoutHolder.mapContainer.setBackgroundColor(Color.BLACK);
        mapController.show();
        mapEventLogger = new MapEventLogger(this, mapController);

        // Must run before ensureUuid, which throws on an empty appId, and before OfflineMapHelper,
        // which is given appId.
        loadAppId();
        ensureUuid();

        // updateZipStatus may be called off the UI thread, so the text is posted to the UI thread.
        // It is dropped while zipStatusView is still null.
        mapFileManager = new OfflineMapHelper(this, appId, preferencesManager) {
            @Override
            public void updateZipStatus(final String status) {
                BaseMapActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (zipStatusView != null) {
                            zipStatusView.setText(status);
                        }
                    }
                });
            }
        };

        smallPadding = (int) helper.dipToPixel(4);
        mediumPadding = (int) helper.dipToPixel(16);
        largePadding = (int) helper.dipToPixel(50);
        xLargePadding = (int) helper.dipToPixel(72);
        xxLargePadding = (int) helper.dipToPixel(84);
        maxPadding = (int) helper.dipToPixel(100);

        // Runs last, so the request fields hold the intent's values once onCreate returns.
        readIntentExtras();
    }

    public void startPurchase(int delay) {
        billingHelper.startPurchase(false, delay);
    }

    public void logAppStart() {
        mapEventLogger.logAppStart(appId);
    }

    /**
     * Creates a random UUID only when none is stored. It throws before logging or saving when
     * appId is empty, so no UUID is stored in that case. It needs mapEventLogger to exist, which
     * is why it runs after that logger is created.
     */
    private void ensureUuid() {
        String uuid = Prefs.getUUID();

        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();

            if (appId.isEmpty()) {
                throw new RuntimeException("Can't create UUID. AppId is empty.");
            }

            mapEventLogger.logUuidCreated(appId);
            Prefs.setUUID(uuid);
        }
    }

protected void loadAppId() {
Bundle params = new Bundle();
// Logs an "appId" event with no parameters before the id is read.
firebaseUtil.logEvent("appId", params);

Settings set = new Settings();
appId = set.getAppId(this);
}

/**
 * Builds an unsaved marker at the last known location with a random id. Its name is the current
 * time in the default locale's format day.month.year hours:minutes:seconds. Returns null when
 * there is no location.
 */
protected Marker createMarkerFromLocation() {
if (lastLocation != null) {
Marker mk = new Marker();
mk.setLatitude(lastLocation.getLatitude());
mk.setLongitude(lastLocation.getLongitude());
mk.generateRandomId();
SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
mk.setName(format.format(new Date()));
return mk;
}

return null;
}

/**
 * Each extra is removed right after it is read, so later reads of the same intent get the
 * defaults. A missing coordinate or zoom reads as 0, and a missing label reads as null.
 */
protected void readIntentExtras() {
Intent intent = getIntent();
if (intent != null) {

requestLatitude = intent.getDoubleExtra("latitude", 0);
Log.d("ControlGlActivity", "sentLatitude = " + requestLatitude);
intent.removeExtra("latitude");

requestLongitude = intent.getDoubleExtra("longitude", 0);
Log.d("ControlGlActivity", "sentLongitude = " + requestLongitude);
intent.removeExtra("longitude");

requestZoom = intent.getIntExtra("zoom", 0);
intent.removeExtra("zoom");

requestLabel = intent.getStringExtra("label");
intent.removeExtra("label");
}
}

/**
 * Resets only the fields, not the intent; the label goes back to "" rather than null.
 */
protected void clearIntentExtras() {
requestLatitude = 0;
requestLongitude = 0;
requestZoom = 0;
requestLabel = "";
}

protected boolean hasRequestedLocation() {
// A point counts as requested if either coordinate is nonzero; for example, latitude 0 with
// longitude 12.5 counts, but exactly 0,0 does not.
return requestLatitude != 0 || requestLongitude != 0;
}

/**
 * True when the map may be opened: a free try is counted (or no trial applies); false when the
 * tries are used up and the full version is offered instead.
 */
protected boolean checkOfflineMapAccess(String langName, int mapId) {
// Users outside the language offer always get the map, and the counter is left unchanged.
if (!premiumChecker.isLanguageOfferEligible(langHelper)) {
return true;
}

final int SHOW_DISPLAY_COUNTER = 5;
int displayCounter = preferencesManager.loadIntPreferences("offline_map_show_calculate_counter");
boolean hasAlertFile = premiumChecker.hasAlertFile(this);

// For example, with a stored counter of 3 and no alert file, the map opens. With 5, or when the
// alert file exists, the dialog is shown with a plain cancel button and access is refused.
if (displayCounter < SHOW_DISPLAY_COUNTER && !hasAlertFile) {
// Only the first call in the process shows the free-try dialog; later calls just show the toast.
if (!dialogShown) {
dialogShown = true;
showPremiumDialog(displayCounter, true, langName, mapId);
}
// The toast also raises the stored counter by one, so each allowed opening uses up one try.
showTriesLeftToast();
return true;
} else {
showPremiumDialog(displayCounter, false, langName, mapId);
return false;
}
}

public void openOfflineMap(int mapId) {
mapController.setMapId(mapId);
mapEventLogger.logOfflineMapOpened(mapId, appId);
}

public void showTriesLeftToast() {
    if (!premiumChecker.isLanguageOfferEligible(langHelper)) {
        return;
    }

    final int SHOW_DISPLAY_COUNTER = 5;
    // The counter is raised before it is shown. With a stored 0 the toast says 4 tries left. With
    // a stored 3 the counter becomes 4, the other string pair below is used, and it says 1.
    int displayCounter = preferencesManager.loadIntPreferences("offline_map_show_calculate_counter") + 1;
    String toastPrefix = getString(R.string.you_have_x_tries_left_1);
    String toastPostfix = getString(R.string.you_have_x_tries_left_2);
    String toastText = toastPrefix + " " + (SHOW_DISPLAY_COUNTER - displayCounter) + " " + toastPostfix;
    if (displayCounter == SHOW_DISPLAY_COUNTER - 1) {
        toastPrefix = getString(R.string.you_have_x_tries_left_1a);
        toastPostfix = getString(R.string.you_have_x_tries_left_2a);
        toastText = toastPrefix + " " + (SHOW_DISPLAY_COUNTER - displayCounter) + " " + toastPostfix;
    }

    Toast.makeText(BaseMapActivity.this, toastText, Toast.LENGTH_LONG).show();
    // Stores the raised value that checkOfflineMapAccess compares against 5 on the next call.
    preferencesManager.saveIntPreferences("offline_map_show_calculate_counter", displayCounter);
}

/**
 * Shows the map name with a buy button. The second button is either a plain cancel or "try for
 * free" followed by the remaining count, for example (3) when displayCounter is 2.
 */
protected void showPremiumDialog(int displayCounter, boolean forceShowCancel, String mapName, int mapId) {
android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
alertDialogBuilder.setMessage(mapName);

String positiveLabel;
String negativeLabel;

positiveLabel = getString(R.string.buy_premium);

if (!forceShowCancel) {
    negativeLabel = getString(R.string.default_cancel);
} else {
    negativeLabel = getString(R.string.try_for_free) + " (" + (5 - displayCounter) + ")";
}

alertDialogBuilder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        mapController.prepareForPurchase();
    }
});
// Does nothing beyond the dialog's default dismiss on a button click.
alertDialogBuilder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
});

alertDialogBuilder.show();
}

public void sendFirebaseEvent(String eventName) {
Bundle params = new Bundle();
firebaseUtil.logEvent(eventName, params);
}

/**
 * A null or empty label becomes "load". The event is sent as a single-entry map of action to
 * label, and the logging call runs on the UI thread.
 */
public void sendEvent(final String category, final String action, String label) {
if (label == null || label.isEmpty()) {
label = "load";
}
final String finalParam = label;
final Map<String, String> eventMap = new HashMap<>();
eventMap.put(action, finalParam);
Runnable funcLogFlurryEvent = new Runnable() {
    @Override
    public void run() {
        FlurryUtil.logEvent(category, eventMap);
    }
};
  runOnUiThread(funcLogFlurryEvent);
}

public String getOfflineMapPath() {
String mapName = getOfflineMapName();
// For a stored name "spain.zip" this gives the helper folder followed by "spain-gh/spain.map".
return helper.getMobotexFolder() + mapName + "-gh/" + mapName + ".map";
}

protected String getOfflineMapName() {
// Removes every ".zip" occurrence from the stored name.
return preferencesManager.loadStringPreferences("offline_map_name").replace(".zip", "");
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
// Only request code 1001 is handled, and its result goes to the billing helper.
if (requestCode == 1001) {
billingHelper.handlePurchaseResult(resultCode, data);
}
}

protected boolean isOfflineMapDownloaded() {
String path = getOfflineMapPath();
return new File(path).exists();
}

@Override
public void onDestroy() {
super.onDestroy();
// Closes the billing connection and the event logger that onCreate opened.
billingHelper.disconnect();
mapEventLogger.close();
}

protected boolean hasStoragePermission() {
// Below Android 6.0 (M), permissions are granted at install, so only newer versions check at
// runtime.
return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
|| ContextCompat.checkSelfPermission(this,
Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
}
}
