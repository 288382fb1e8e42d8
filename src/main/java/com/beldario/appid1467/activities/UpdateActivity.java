/*
 * Shows an update prompt with three buttons. One logs the click to Flurry and Firebase, saves a
 * preference flag and opens the app's store page; one restarts the app through SplashActivity; one
 * just closes the screen. The interface language comes from a saved preference applied while the
 * base context is attached.
 */
package com.beldario.appid1467.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.beldario.appid1467.R;
import com.beldario.appid1467.helper.AllInOne;
import com.beldario.appid1467.helper.FirebaseUtil;
import com.beldario.appid1467.helper.FlurryUtil;
import com.beldario.appid1467.helper.MyContextWrapper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Settings;

import java.util.HashMap;
import java.util.Map;

public class UpdateActivity extends AppCompatActivity{
    /**
     * Set to true when the update button is pressed; this class only writes it.
     */
    public static String RENEW_CLICKED_PREF = "renew_clicked_pref";
    private MyPreferencesManager preferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so preferences is created here and is ready when
        // the update button's handler uses it.
        preferences = new MyPreferencesManager(newBase);
        String lang = preferences.loadStringPreferences("user_lang_pref");
        // An empty saved language keeps the unwrapped context; any other value wraps it for that
        // language.
        if (!lang.isEmpty()){
            super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);

        final FirebaseUtil firebaseUtil = new FirebaseUtil();
        firebaseUtil.logEvent("renew_activity", new Bundle());

        Button updateButton = findViewById(R.id.update_button);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null value, logFlurryEvent sends the app id as key and "load" as value.
                logFlurryEvent("renew_to_alone", new Settings().getAppId(UpdateActivity.this), null);
                firebaseUtil.logEvent("renew_click", new Bundle());
                preferences.saveBooleanPreferences(RENEW_CLICKED_PREF, true);
                AllInOne.openInAppStore("notification");
            }
        });

        Button buttonOpen = findViewById(R.id.update_open);
        buttonOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish removes this prompt, so pressing back from the splash flow does not
                // return to it.
                startActivity(new Intent(UpdateActivity.this, SplashActivity.class));
                finish();
            }
        });

        Button closeButton = findViewById(R.id.update_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Same rule as SplashActivity.sendEvent, with null or empty values becoming "load", but the
     * event is logged directly on the calling thread.
     */
    private void logFlurryEvent(final String action, final String key, String value) {
        if (value == null || value.isEmpty()) {
            value = "load";
        }
        final Map<String, String> params = new HashMap<>();
        params.put(key, value);
        FlurryUtil.logEvent(action, params);
    }

}
