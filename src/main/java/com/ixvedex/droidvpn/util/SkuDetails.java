/*
 * Parses one product's JSON in the constructor, keeping only productId and price; a missing key
 * yields an empty string, and malformed JSON throws JSONException before any field is set.
 */
package com.ixvedex.droidvpn.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details as the billing service lists them (JSON).
 */
public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + sku + " " + price;
    }
}
