// Stand-in for the in-app billing helper's purchase (com.lanvaren.util.Purchase); the helper itself is a
// stand-in for a store's billing service, which is not here. A purchase is the store's JSON for it (read for
// productId and developerPayload) and the store's signature of that JSON, both kept as given.
package com.lanvaren.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String developerPayload;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.sku = json.optString("productId");
        this.developerPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
