package com.lanvaren.host;

import android.app.Activity;

import com.lanvaren.util.IabHelper;
import com.lanvaren.util.IabResult;
import com.lanvaren.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The store's billing service as only a test may have it: set up, and every purchase paid, signed and consumable
 * (a shadow of the billing stand-in IabHelper, which answers unpaid). Each purchase gets its own token.
 */
@Implements(IabHelper.class)
public class PaidBilling {

    private static int purchases;

    private static IabResult ok() {
        return new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "OK");
    }

    @Implementation
    protected void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(ok());
    }

    @Implementation
    protected void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                      IabHelper.OnIabPurchaseFinishedListener listener, String extraData) throws JSONException {
        purchases++;
        JSONObject json = new JSONObject().put("orderId", "order-" + purchases).put("packageName", activity.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", extraData).put("purchaseToken", "token-" + purchases);
        listener.onIabPurchaseFinished(ok(), new Purchase(json.toString(), "c2lnbmVkLWJ5LXRoZS1zdG9yZQ"));
    }

    @Implementation
    protected void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase, ok());
    }
}
