/* Stand-in for Google's Consent SDK ConsentInformation (not served by Maven Central): there is no
 * consent server to ask, so the user is treated as outside the EEA and every update answers
 * ConsentStatus.UNKNOWN, on the main thread. */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;

public class ConsentInformation {

    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null)
            instance = new ConsentInformation();
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        Log.i("ConsentInformation", "stand-in: no consent server, answering UNKNOWN for "
                + Arrays.toString(publisherIds));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
            }
        });
    }

    /** Always false: the stand-in treats the user as outside the EEA. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }
}
