/*
 * Holds two SKU-keyed maps that are package-private, so code in this package can fill them
 * directly; both getters return null for an SKU not present.
 */
package com.ixvedex.droidvpn.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The product details and the owned, verified purchases found by a query, by SKU.
 */
public class Inventory {
    final Map<String, SkuDetails> skuMap = new HashMap<>();
    final Map<String, Purchase> purchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }
}
