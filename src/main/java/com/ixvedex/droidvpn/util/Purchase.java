/*
 * Keeps the raw purchase JSON and its signature as given, and parses the JSON once in the
 * constructor, which throws JSONException on malformed data; the getters read single fields from
 * that parsed object.
 */
package com.ixvedex.droidvpn.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its signed JSON data and the signature.
 */
public class Purchase {
    private final String purchaseData;
    private final String signature;
    private final JSONObject json;

    public Purchase(String purchaseData, String signature) throws JSONException {
        this.purchaseData = purchaseData;
        this.signature = signature;
        this.json = new JSONObject(purchaseData);
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        // optString gives an empty string for a missing key, never null, here and in the getters
        // below.
        return json.optString("orderId");
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public String getToken() {
        // Prefers purchaseToken and falls back to token, so an empty string results only when
        // neither key exists.
        return json.optString("purchaseToken", json.optString("token"));
    }

    @Override
    public String toString() {
        return "Purchase:" + purchaseData;
    }
}
