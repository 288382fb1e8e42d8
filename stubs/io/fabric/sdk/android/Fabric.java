/* Stand-in for Fabric's Fabric (not served by Maven Central): only logs the kits it is given. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits)
            Log.i("Fabric", "stand-in: kit " + kit.getClass().getSimpleName() + " not started");
        return new Fabric();
    }
}
