package com.ixvedex.droidvpn.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for Google Play's in-app billing service (version 3), speaking the transactions of
 * billing.aidl.BillingService (descriptor com.android.vending.billing.IInAppBillingService, codes
 * 1 isBillingSupported, 2 getSkuDetails, 3 getBuyIntent, 4 getPurchases, 5 consumePurchase,
 * 7 getBuyIntentToReplaceSkus). It answers unpaid: billing is supported, the asked products of its
 * catalogue get their details, nothing is owned, and a buy opens a purchase screen that nothing
 * completes. Only a test's own call to addPurchase makes it report a purchase.
 */
public class BillingServiceStandIn extends Binder {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final Map<String, String> CATALOGUE = new LinkedHashMap<>();

    static {
        CATALOGUE.put("1_month_subscription", "$4.99");
        CATALOGUE.put("3_months_subscription", "$12.99");
        CATALOGUE.put("6_months_subscription", "$23.99");
        CATALOGUE.put("1_year_subscription", "$39.99");
        CATALOGUE.put("5_account_credit", "$4.99");
        CATALOGUE.put("10_account_credit", "$9.99");
        CATALOGUE.put("40_account_credit", "$34.99");
        CATALOGUE.put("100_account_credit", "$79.99");
    }

    private final Context context;
    private final Map<String, String[]> owned = new LinkedHashMap<>();  // token -> sku, data, signature

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    /** For tests only: report a purchase with this data and signature as owned. */
    public synchronized void addPurchase(String sku, String token, String purchaseData, String signature) {
        owned.put(token, new String[]{sku, purchaseData, signature});
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code < 1 || code > 7) return false;
        data.enforceInterface(DESCRIPTOR);
        int apiVersion = data.readInt();
        data.readString();  // package name
        reply.writeNoException();
        switch (code) {
            case 1: {
                String type = data.readString();
                reply.writeInt(apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3);
                return true;
            }
            case 2: {
                data.readString();
                Bundle query = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
                ArrayList<String> details = new ArrayList<>();
                List<String> skus = query.getStringArrayList("ITEM_ID_LIST");
                if (skus != null) {
                    for (String sku : skus) {
                        if (CATALOGUE.containsKey(sku)) {
                            // Play reports subscriptions with type "subs" and prices in the user's
                            // currency. Here every entry says "inapp" and has a fixed dollar
                            // price, and the item type read above is ignored.
                            details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\""
                                    + CATALOGUE.get(sku) + "\",\"title\":\"" + sku + "\"}");
                        }
                    }
                }
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("DETAILS_LIST", details);
                writeBundle(reply, result);
                return true;
            }
            case 3: {
                String sku = data.readString();
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", CATALOGUE.containsKey(sku) ? 0 : 4);
                if (CATALOGUE.containsKey(sku)) {
                    Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
                    result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen,
                            PendingIntent.FLAG_IMMUTABLE));
                }
                writeBundle(reply, result);
                return true;
            }
            case 4: {
                Bundle result = new Bundle();
                // All owned purchases come back in one page whatever type was asked. The type and
                // continuation token that Play uses to filter and page are never read.
                ArrayList<String> items = new ArrayList<>(), purchases = new ArrayList<>(), signatures = new ArrayList<>();
                synchronized (this) {
                    for (String[] p : owned.values()) {
                        items.add(p[0]);
                        purchases.add(p[1]);
                        signatures.add(p[2]);
                    }
                }
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                writeBundle(reply, result);
                return true;
            }
            case 5: {
                String token = data.readString();
                synchronized (this) {
                    reply.writeInt(owned.remove(token) != null ? 0 : 8);  // 8: item not owned
                }
                return true;
            }
            case 7: {
                Bundle result = new Bundle();
                // Always answers 3, where Play returns a buy intent for a valid replace request.
                result.putInt("RESPONSE_CODE", 3);
                writeBundle(reply, result);
                return true;
            }
            default:
                return false;
        }
    }

    private static void writeBundle(Parcel reply, Bundle bundle) {
        reply.writeInt(1);
        bundle.writeToParcel(reply, 0);
    }
}
