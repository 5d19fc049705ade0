/*
 * Drives IabHelper against BillingServiceStandIn, bound in place of the Play billing service. It
 * covers setup with no bindable service, inventory queries with signed and forged purchases,
 * consuming, the one-operation-at-a-time rule, and the three outcomes of a purchase result. Each
 * test makes a fresh RSA key pair, signs purchase JSON with it and passes the Base64 public key to
 * the helper, so verification can be made to pass or fail at will. Async callbacks land in
 * AtomicReferences and are polled with await, which also runs the main looper.
 */
package com.ixvedex.droidvpn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.ixvedex.droidvpn.stubs.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    private static final List<String> SKUS = Arrays.asList("1_month_subscription", "5_account_credit");
    private final Context app = RuntimeEnvironment.getApplication();
    private KeyPair keys;
    private String publicKey;

    @Before
    public void setUp() throws Exception {
        // A new 2048-bit key for every test. The helper is given its X.509 encoding in Base64
        // without line breaks.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private String sign(String data) throws Exception {
        // SHA1withRSA over the UTF-8 bytes, encoded in Base64 without wrapping. The tests forge a
        // signature by signing text other than the purchase JSON.
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(keys.getPrivate());
        sig.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
    }

    private static String purchase(String sku, String token) {
        // Minimal purchase JSON. The orderId is fixed and the payload is always "tester:abc",
        // which the inventory test reads back.
        return "{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"developerPayload\":\"tester:abc\"}";
    }

    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // Polls up to 200 times with 20 ms sleeps, about 4 s in all. Each round idles the main
        // looper so that posted callbacks run. It returns null on timeout.
        for (int i = 0; i < 200 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ref.get();
    }

    private BillingServiceStandIn bindStandIn() {
        BillingServiceStandIn billing = new BillingServiceStandIn(app);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), billing);
        return billing;
    }

    private IabHelper setUpHelper(String key) throws Exception {
        IabHelper helper = new IabHelper(app, key);
        AtomicReference<IabResult> result = new AtomicReference<>();
        helper.startSetup(result::set);
        // The first await does the waiting; the second only reads the value already set, for the
        // failure message.
        assertTrue(String.valueOf(await(result)), await(result).isSuccess());
        return helper;
    }

    private Inventory query(IabHelper helper) throws Exception {
        AtomicReference<Inventory> inventory = new AtomicReference<>();
        helper.queryInventoryAsync((r, inv) -> inventory.set(inv), SKUS);
        return await(inventory);
    }

    @Test
    public void setupFailsWithoutTheBillingService() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        IabHelper helper = new IabHelper(app, publicKey);
        AtomicReference<IabResult> result = new AtomicReference<>();
        helper.startSetup(result::set);
        assertEquals(3, await(result).getResponse());
        assertTrue(!helper.isSupported());
    }

    @Test
    public void inventoryHoldsPricesAndOnlyPurchasesSignedWithTheKey() throws Exception {
        BillingServiceStandIn billing = bindStandIn();
        String good = purchase("5_account_credit", "t1");
        String forged = purchase("1_month_subscription", "t2");
        // One purchase is signed over its own data and the other over different text, so only the
        // first may appear in the inventory.
        billing.addPurchase("5_account_credit", "t1", good, sign(good));
        billing.addPurchase("1_month_subscription", "t2", forged, sign("something else"));

        Inventory inventory = query(setUpHelper(publicKey));
        assertEquals("$4.99", inventory.getSkuDetails("1_month_subscription").getPrice());
        assertEquals("tester:abc", inventory.getPurchase("5_account_credit").getDeveloperPayload());
        assertNull(inventory.getPurchase("1_month_subscription"));

        // with the app's own (hidden) key nothing verifies: nothing is granted without payment
        assertNull(query(setUpHelper("not-a-key")).getPurchase("5_account_credit"));
    }

    @Test
    public void consumeRemovesThePurchaseAndOneAsyncOperationRunsAtATime() throws Exception {
        BillingServiceStandIn billing = bindStandIn();
        String data = purchase("5_account_credit", "t1");
        billing.addPurchase("5_account_credit", "t1", data, sign(data));
        IabHelper helper = setUpHelper(publicKey);
        // The purchase is taken from a query because consumeAsync needs the Purchase object the
        // inventory builds.
        Purchase owned = query(helper).getPurchase("5_account_credit");

        AtomicReference<IabResult> consumed = new AtomicReference<>();
        synchronized (billing) {   // the consume waits in the service until this block ends
            helper.consumeAsync(owned, (p, r) -> consumed.set(r));
            try {
                // Must throw while the consume is still held inside the block; if it does not,
                // fail ends the test.
                helper.queryInventoryAsync((r, inv) -> { }, SKUS);
                fail("a second async operation started");
            } catch (IabHelper.IabAsyncInProgressException expected) {
            }
        }
        assertTrue(await(consumed).isSuccess());
        assertNull(query(helper).getPurchase("5_account_credit"));

        AtomicReference<IabResult> again = new AtomicReference<>();
        helper.consumeAsync(owned, (p, r) -> again.set(r));
        assertTrue(await(again).isFailure());
    }

    @Test
    public void purchaseResultsAreCancelledVerifiedOrRefused() throws Exception {
        bindStandIn();
        IabHelper helper = setUpHelper(publicKey);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<IabResult> result = new AtomicReference<>();
        AtomicReference<Purchase> bought = new AtomicReference<>();
        IabHelper.OnIabPurchaseFinishedListener listener = (r, p) -> {
            result.set(r);
            bought.set(p);
        };

        helper.launchPurchaseFlow(activity, "1_month_subscription", 1, listener, "tester:abc");
        // The helper claims a cancelled result (returns true) and reports it as cancelled by the
        // user.
        assertTrue(helper.handleActivityResult(1, Activity.RESULT_CANCELED, new Intent()));
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, result.get().getResponse());

        String data = purchase("1_month_subscription", "t9");
        helper.launchPurchaseFlow(activity, "1_month_subscription", 1, listener, "tester:abc");
        // The data is paired with a signature over other text, so it fails verification against
        // the test key.
        helper.handleActivityResult(1, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign("forged")));
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, result.get().getResponse());

        helper.launchPurchaseFlow(activity, "1_month_subscription", 1, listener, "tester:abc");
        // With a correct signature the result is a success, and the Purchase carries the token
        // from the JSON.
        helper.handleActivityResult(1, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data)));
        assertTrue(result.get().isSuccess());
        assertNotNull(bought.get());
        assertEquals("t9", bought.get().getToken());
    }
}
