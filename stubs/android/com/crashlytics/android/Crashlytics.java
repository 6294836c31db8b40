// Stand-in for com.crashlytics.android.Crashlytics, a crash-reporting service no registry here serves: in its
// plainest form it reports to the log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void setUserName(String name) {
        Log.d(TAG, "user name: " + name);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user identifier: " + identifier);
    }
}
