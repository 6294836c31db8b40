// Stand-in for the in-app billing helper's inventory (com.lanvaren.util.Inventory); the helper itself is a
// stand-in for a store's billing service, which is not here. It holds the product details a query brought.
package com.lanvaren.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
