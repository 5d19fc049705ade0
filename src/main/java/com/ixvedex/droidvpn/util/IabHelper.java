/*
 * Wraps the billing service binder with a setup step, an inventory query, a purchase flow and
 * consumption, and every operation needs setupDone and a connected service. startSetup must
 * succeed before anything else. Each asynchronous operation claims the single asyncOperation slot
 * through flagStartAsync and frees it through flagEndAsync, so an overlapping call throws
 * IabAsyncInProgressException. Inventory and consume calls do their binder work on a new thread
 * and post the listener to the main handler, skipping it after dispose. The purchase flow instead
 * keeps its listener and request code in fields until handleActivityResult receives the store's
 * reply.
 */
package com.ixvedex.droidvpn.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import billing.aidl.BillingService;

/**
 * In-app billing (API version 3) over Google Play's billing service, reached through
 * billing.aidl.BillingService. One asynchronous operation runs at a time; listeners are called on
 * the main thread. Purchases count only when their signature verifies against the public key
 * given to the constructor.
 */
public class IabHelper {
    /**
     * Codes 0 and above come from the billing service; the helper's own failures use negative
     * codes below IABHELPER_ERROR_BASE.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Every service call asks for API version 3 and only the inapp item type, so subscriptions are
     * never queried.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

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

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context context;
    /**
     * Base64 of the X.509-encoded RSA public key that verifyPurchase checks every purchase
     * against.
     */
    private final String signatureBase64;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    /**
     * Becomes true only when the service reports that billing is supported; checkSetupDone refuses
     * operations otherwise.
     */
    private boolean setupDone = false;
    private boolean supported = false;
    private boolean disposed = false;
    /**
     * Name of the running asynchronous operation, or null when none runs; it is guarded by this
     * object's lock through the two synchronized flag methods.
     */
    private String asyncOperation = null;
    private BillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Kept from launchPurchaseFlow until handleActivityResult, so that only the matching activity
     * result is consumed.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is stored so that the binding does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    private void logDebug(String msg) {
        if (debugLog) Log.d("IabHelper", msg);
    }

    public boolean isSupported() {
        return supported;
    }

    /**
     * Codes not listed fall to the default; for example, 7 gives 7:Unknown.
     */
    static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
            default: return code + ":Unknown";
        }
    }

    /**
     * Binds the billing service and checks that in-app billing is supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A second call after a successful setup throws; after a failed setup setupDone stays
        // false, so a retry is not blocked.
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and the listener is not
                // called.
                if (disposed) return;
                service = BillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // onServiceConnected is delivered on the main thread, so this binder call and
                    // the setup listener both run there.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support.");
                    supported = response == BILLING_RESPONSE_RESULT_OK;
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                // A failed check leaves setupDone false, so later operations throw
                // IllegalStateException from checkSetupDone.
                setupDone = supported;
                if (listener != null) listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing service makes checkSetupDone throw until onServiceConnected runs again.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package limits the bind to that one app's service.
        intent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e("IabHelper", "bindService()", e);
        }
        // When binding fails, no connection will ever arrive, so the listener is told right here
        // with the billing-unavailable code.
        if (!bound) {
            serviceConnection = null;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
            }
        }
    }

    /**
     * Unbinds the service; the helper cannot be used afterwards.
     */
    public void dispose() {
        disposed = true;
        setupDone = false;
        // unbindService throws IllegalArgumentException for a connection that is not bound; that
        // case is ignored.
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException ignored) {
            }
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    private void checkSetupDone(String operation) {
        // Both checks are needed, because setupDone stays true after the service disconnects.
        if (!setupDone || service == null) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * synchronized makes the check and the claim a single step, so two threads can't both start an
     * operation.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        asyncOperation = null;
    }

    /**
     * True when the signature verifies the data against the given base64 public key.
     */
    static boolean verifyPurchase(String base64PublicKey, String data, String signature) {
        try {
            // The base64 key is decoded into X.509 bytes for an RSA public key, and the signature
            // is checked as SHA1withRSA over the UTF-8 bytes of the purchase data; any exception,
            // including bad base64, counts as not verified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("IabHelper", "Purchase signature verification failed: " + e);
            return false;
        }
    }

    /**
     * Fills the inventory with the owned purchases that verify, then with the listed products'
     * details. Returns the billing response code.
     */
    int queryInventory(Inventory inventory, List<String> skus) throws Exception {
        String token = null;
        // Owned purchases come back in pages, and each response's continuation token is passed to
        // the next request until it is null or empty.
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, token);
            int response = owned.getInt("RESPONSE_CODE");
            // A non-OK page stops the query at once; purchases already added stay in the
            // inventory.
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (data == null || signatures == null) return IABHELPER_BAD_RESPONSE;
            for (int i = 0; i < data.size(); i++) {
                // The two lists are paired by index; a purchase whose signature fails is logged
                // and left out rather than failing the whole query.
                if (verifyPurchase(signatureBase64, data.get(i), signatures.get(i))) {
                    Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                    // Keyed by product id, so a later entry with the same id replaces an earlier
                    // one.
                    inventory.purchaseMap.put(purchase.getSku(), purchase);
                } else {
                    logDebug("Purchase not verified: " + data.get(i));
                }
            }
            token = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (token != null && !token.isEmpty());

        // Product details are fetched only when ids were given; a null or empty list skips this
        // second call.
        if (skus != null && !skus.isEmpty()) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
            Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = details.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (list == null) return IABHELPER_BAD_RESPONSE;
            for (String json : list) {
                SkuDetails sku = new SkuDetails(json);
                inventory.skuMap.put(sku.getSku(), sku);
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * checkSetupDone throws before the slot is claimed, and a busy slot throws
     * IabAsyncInProgressException; the query itself runs on a new thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener, final List<String> skus)
            throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = queryInventory(inventory, skus);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
                } catch (Exception e) {
                    // Any exception, including a parse error, is reported with the
                    // remote-exception code.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                // The slot is freed before the listener is posted, so the listener may start the
                // next operation.
                flagEndAsync();
                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // disposed is checked on the main thread when the post runs, so a dispose
                        // between the query and delivery drops the result.
                        if (!disposed && listener != null) listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts the store's purchase screen for the product; handleActivityResult finishes the flow.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload)
            throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntent = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buyIntent.getInt("RESPONSE_CODE");
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            // A failure before the store screen opens frees the slot and reports to the listener
            // on the calling thread; a missing intent with an OK code becomes
            // IABHELPER_BAD_RESPONSE.
            if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                flagEndAsync();
                if (listener != null) listener.onIabPurchaseFinished(new IabResult(
                        response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                        "Unable to buy item"), null);
                return;
            }
            // Request code and listener are stored before the screen starts, because
            // handleActivityResult needs them when the result arrives.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Frees the slot so that a failed launch does not block later operations.
            flagEndAsync();
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        }
    }

    /**
     * Finishes a purchase flow started with the same request code; returns false for any other.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no pending purchase, leaves the slot untouched and returns
        // false so that the caller can handle the result itself.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared and the slot freed before any callback, so the listener can
        // start a new operation and a repeated result is ignored.
        purchaseListener = null;
        flagEndAsync();
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra defaults to OK, so the outcome then depends on resultCode
        // alone.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
            } else if (!verifyPurchase(signatureBase64, purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
            } else {
                // Purchase data that cannot be parsed is reported as a bad response, with no
                // purchase.
                try {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                            new Purchase(purchaseData, signature));
                } catch (Exception e) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled screen reports the user-cancelled code whatever RESPONSE_CODE says.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            // Any other outcome reports the service's code, or IABHELPER_UNKNOWN_PURCHASE_RESPONSE
            // when that code was OK.
            listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response
                    : IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Problem purchasing item."), null);
        }
        return true;
    }

    /**
     * Consumes the purchase on a new thread so that it can be bought again; the slot handling and
     * listener delivery match queryInventoryAsync.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    String token = purchase.getToken();
                    // An empty token is reported without calling the service.
                    if (token.isEmpty()) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                    } else {
                        int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                    }
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                flagEndAsync();
                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed && listener != null) listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }
}
