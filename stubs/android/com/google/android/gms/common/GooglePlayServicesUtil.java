// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil, which no registry
// here serves. The services (the stand-ins beside this file) are always present.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Only SUCCESS is ever answered, and no other code is one the user can put right.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
