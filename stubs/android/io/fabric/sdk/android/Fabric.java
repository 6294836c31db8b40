// Stand-in for Fabric's io.fabric.sdk.android.Fabric, which no registry here serves: starts the kits it is
// given (here only Crashlytics, whose reports go to the log) once per process.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                Log.d("Fabric", "started " + kit.getClass().getSimpleName());
            }
        }
        return singleton;
    }
}
