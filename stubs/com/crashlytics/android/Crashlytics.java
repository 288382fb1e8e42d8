/* Stand-in for the Crashlytics kit (not served by Maven Central): does nothing; crashes are not reported. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
