package com.lanvaren.manager;

import android.content.Context;
import android.util.Log;

/**
 * Tracks screens and events. No analytics service is bundled, so each screen and event is written
 * to the log.
 */
public class AnalyticsLanvaren {

    private static final String TAG = "AnalyticsLanvaren";

    public void trakerView(Context context, String screenName) {
        Log.d(TAG, "view: " + screenName);
    }

    public void trakerEventLabel(Context context, String category, String action, String label) {
        Log.d(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public void trakerEventValue(Context context, String category, String action, long value) {
        Log.d(TAG, "event: " + category + " / " + action + " = " + value);
    }
}
