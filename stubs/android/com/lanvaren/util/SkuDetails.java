// Stand-in for the in-app billing helper's product details (com.lanvaren.util.SkuDetails); the helper itself
// is a stand-in for a store's billing service, which is not here. Details are the store's JSON for a product.
package com.lanvaren.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String sku;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        sku = new JSONObject(jsonSkuDetails).optString("productId");
    }

    public String getSku() {
        return sku;
    }
}
