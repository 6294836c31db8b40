// Stand-in for the in-app billing helper (com.lanvaren.util.IabHelper), which would talk to a store's billing
// service; no such service is here. It answers unpaid and has no switch to paid: setup fails as billing
// unavailable, queries and consumes report that failure to their listeners, and a purchase flow cannot start
// (IllegalStateException, as the callers expect). Only test code may make it paid (e.g. a Robolectric shadow),
// so its methods stay plain, public and overridable.
package com.lanvaren.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private boolean debugLog;

    /**
     * The key would check the store's signatures; no signed answer comes from the stand-in.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        logDebug("Starting setup.");
        listener.onIabSetupFinished(unavailable());
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        logDebug("Querying inventory: " + moreSkus);
        listener.onQueryInventoryFinished(unavailable(), null);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Purchase of " + sku + " asked.");
        throw new IllegalStateException("Billing is not set up: cannot launch the purchase flow of " + sku);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        logDebug("Consuming " + purchase.getSku() + ".");
        listener.onConsumeFinished(purchase, unavailable());
    }

    /**
     * No purchase flow ever starts here, so no activity result is the helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Ends the operation under way; the stand-in's operations all end as they are asked, so none is left.
     */
    public void flagEndAsync() {
        logDebug("Ending async operation.");
    }

    public void dispose() {
        logDebug("Disposing.");
    }

    private IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }

    private void logDebug(String msg) {
        if (debugLog) Log.d(TAG, msg);
    }
}
