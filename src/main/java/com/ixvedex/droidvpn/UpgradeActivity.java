/*
 * Runs the account upgrade screen: it sets up in-app billing, shows store prices on the purchase
 * buttons, and takes a purchase through a server check, the store purchase flow and a consume
 * step. onStart makes sure stored credentials exist, then creates the billing helper and starts
 * its async setup; on success billingReady is set, and the inventory query fills in prices and
 * consumes an owned purchase tied to the current credentials. A buy tap first posts the
 * credentials to a server on a background thread, and a Handler on the UI thread turns the
 * server's reply into either a purchase flow launch or an error message. Each call that starts a
 * helper async operation catches IabAsyncInProgressException, and each billing listener quits once
 * onDestroy has set iabHelper to null. setLoading toggles the loading view and the button layout
 * together, and back navigation is ignored while the loading view shows.
 */
package com.ixvedex.droidvpn;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.ixvedex.droidvpn.util.IabHelper;
import com.ixvedex.droidvpn.util.IabHelper.IabAsyncInProgressException;
import com.ixvedex.droidvpn.util.IabResult;
import com.ixvedex.droidvpn.util.Inventory;
import com.ixvedex.droidvpn.util.Purchase;
import com.ixvedex.droidvpn.util.SkuDetails;

import java.io.File;
import java.util.ArrayList;

public class UpgradeActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by all instances; onStart clears it and onStop sets it.
     */
    private static boolean activityExited;
    LinearLayout loadingView;
    LinearLayout upgradeButtonsLayout;
    Button oneMonthButton;
    Button threeMonthsButton;
    Button sixMonthsButton;
    Button oneYearButton;
    Button fiveCreditButton;
    Button tenCreditButton;
    Button fortyCreditButton;
    Button hundredCreditButton;

    Button checkPaymentButton;
    TextView loadingText;
    ProgressBar progressBar;
    private AlertDialog alertDialog;
    ConfigManager config;
    Context context;

    Button paypalButton;
    Button resellersButton;

    /**
     * Product IDs queried from the store, filled once in onCreate; their order decides which owned
     * purchase consumePendingPurchases handles first.
     */
    private ArrayList<String> skuList = new ArrayList<>();

    IabHelper iabHelper;
    /**
     * Set only after setup succeeds in onStart; buy and check-payment taps are refused until it is
     * true.
     */
    private boolean billingReady = false;
    
    /**
     * Counts check-payment taps; the third tap reveals the larger credit buttons.
     */
    private int paymentCheckCount = 0;

    /**
     * Runs after the inventory query started from setup. For each of the eight product IDs the
     * store returned details for, the button label becomes its resource text plus " - " plus the
     * price string; buttons with no details keep their layout text. It then consumes at most one
     * owned purchase through consumePendingPurchases, whose boolean result is ignored here.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Log.d("UpgradeActivity", "Query inventory finished.");
            // The loading view is hidden before any early return so the buttons come back even on
            // failure; consumePendingPurchases may show it again if it starts a consume.
            setLoading(false);

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                showError("Failed to query inventory: " + result);
                return;
            }

            Log.d("UpgradeActivity", "Query inventory was successful.");

            SkuDetails sku;

            sku = inventory.getSkuDetails("1_month_subscription");
            if (sku != null) {
                oneMonthButton.setText(getText(R.string.upgrade_google_play_1_month).toString() + " - " + sku.getPrice());
            }

            sku = inventory.getSkuDetails("3_months_subscription");
            if (sku != null) {
                threeMonthsButton.setText(getText(R.string.upgrade_google_play_3_months).toString() + " - " + sku.getPrice());
            }

            sku = inventory.getSkuDetails("6_months_subscription");
            if (sku != null) {
                sixMonthsButton.setText(getText(R.string.upgrade_google_play_6_months).toString() + " - " + sku.getPrice());
            }

            sku = inventory.getSkuDetails("1_year_subscription");
            if (sku != null) {
                oneYearButton.setText(getText(R.string.upgrade_google_play_1_year).toString() + " - " + sku.getPrice());
            }

            sku = inventory.getSkuDetails("5_account_credit");
            if (sku != null) {
                fiveCreditButton.setText(getText(R.string.upgrade_5_credit).toString() + " - " + sku.getPrice());
            }

            sku = inventory.getSkuDetails("10_account_credit");
            if (sku != null) {
                tenCreditButton.setText(getText(R.string.upgrade_10_credit).toString() + " - " + sku.getPrice());
            }

            sku = inventory.getSkuDetails("40_account_credit");
            if (sku != null) {
                fortyCreditButton.setText(getText(R.string.upgrade_40_credit).toString() + " - " + sku.getPrice());
            }

            sku = inventory.getSkuDetails("100_account_credit");
            if (sku != null) {
                hundredCreditButton.setText(getText(R.string.upgrade_100_credit).toString() + " - " + sku.getPrice());
            }

            consumePendingPurchases(inventory);
        }
    };

    /**
     * Used by the check-payment button, with the same failure handling as the startup query; when
     * no owned purchase matching the current credentials is consumed, the user gets the
     * no-pending-payments message.
     */
    IabHelper.QueryInventoryFinishedListener pendingPaymentsListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Log.d("UpgradeActivity", "Query inventory finished.");
            setLoading(false);

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                showError("Failed to query inventory: " + result);
                return;
            }

            Log.d("UpgradeActivity", "Query inventory was successful.");
            if (!consumePendingPurchases(inventory)) {
                showError(getString(R.string.no_pending_payments));
            }
        }
    };

    /**
     * Receives the store's purchase result. A failure is shown unless its response code is -1005.
     * A success whose developer payload equals the current credentials goes on to consumeAsync and
     * leaves the loading view up for consumeListener to close; any other success is reported as
     * failing verification. Each path except the consume path and the disposed-helper return ends
     * with setLoading(false).
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            Log.d("UpgradeActivity", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            if (result.isFailure()) {
                // Failures with response -1005 produce no dialog; the loading view is still
                // cleared below.
                if (result.getResponse() != -1005)
                    showError("Error purchasing: " + result);

            } else if (isForeignPurchase(purchase)) {
                Log.d("UpgradeActivity", "Purchase successful.");
                // Keep the spinner visible while the consume runs.
                setLoadingMessage(R.string.upgrade_please_wait, true);
                try {
                    iabHelper.consumeAsync(purchase, consumeListener);
                } catch (IabAsyncInProgressException ex) {
                    showError("Error updating account. Another async operation in progress. Please close the app then open the upgrade menu again after a few minutes");
                }
                // Returning before setLoading(false) keeps the loading view up until
                // consumeListener runs.
                return;// let the consume listener setLoading=false
            } else {
                // handle error
                if (iabHelper == null) return;
                showError("Error purchasing: Authenticity verification failed.");
            }

            setLoading(false);
        }
    };

    /**
     * Finishes a consume. On failure, an order ID starting with "GPA" has its purchase data and
     * signature posted to the server through sendCheck and the user is told to retry with the
     * check-payment button; any other order ID gets a separate warning. On success the message
     * depends on whether the product ID contains "credit". Unless the helper was disposed, the
     * loading view is cleared at the end.
     */
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            Log.d("UpgradeActivity", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            if (!result.isSuccess()) {
                // Only order IDs starting with "GPA" are sent to the server with sendCheck.
                if(purchase.getOrderId().startsWith("GPA"))
                {
                    Log.e("UpgradeActivity", "Consumption Failed!");
                    sendCheck(purchase.getPurchaseData(), purchase.getSignature());
                    showMessage("Failed to process your order. Please make sure you have a working internet connection then try tapping the 'Check pending payments button'.\n\nIf it still fails please contact sales@shop.example with your username and Order ID: " + purchase.getOrderId());
                } else {
                    showMessage("Invalid OrderID - It looks like you are using lucky patcher.\n\nPlease do not waste your time since lucky patcher will not work.\n\nACCOUNT WILL BE PERMANENTLY SUSPENDED if fraudulent requests are still being made by your account.");
                }
            } else {
                Log.d("UpgradeActivity", "Consumption successful.");

                // The credit products are the IDs containing "credit", e.g. "10_account_credit";
                // none of the subscription IDs contain it.
                if(purchase.getSku().contains("credit")) {
                    showMessage("Credit has been added to your account!");
                } else {
                    showMessage("Thank you for upgrading your account!");
                }
            }

            setLoading(false);
            Log.d("UpgradeActivity", "End consumption flow.");
        }
    };

    /**
     * Handles all eight buy buttons. Steps in order: reject a view id of 0, reject taps before
     * billing is ready or when the helper reports billing unsupported, show the loading view, then
     * run the account check on a background thread. The thread hands its result to the handler as
     * a message whose what is the button id on success or a negative error code otherwise.
     */
    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int buttonId = v.getId();
            // A view id of 0 is rejected first because it matches no product button.
            if (buttonId == 0) {
                showError(getText(R.string.upgrade_invalid_button).toString());
                return;
            }

            if (iabHelper == null || !billingReady) {
                Log.d("UpgradeActivity", "IAB is not properly initialized");
                showError(getText(R.string.upgrade_iab_not_initialized).toString());
                return;
            }

            if (!iabHelper.isSupported()) {
                Log.d("UpgradeActivity", "IAB Not supported by device");
                showError(getText(R.string.upgrade_iab_not_supported).toString());
                return;
            }

            setLoading(true);

            // Created inside onClick, which runs on the UI thread, so this Handler uses the main
            // looper and its callback can update views even though messages come from the worker
            // thread below.
            final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Checked again because the activity may have been destroyed while the server
                    // request ran.
                    if (iabHelper == null || !billingReady) {
                        showError(getText(R.string.upgrade_iab_not_initialized).toString());
                        return false;
                    }
                    // Positive values are button ids from a successful server check; negative
                    // values are the error codes sent by the worker thread.
                    if (msg.what > 0) {
                        Log.d("UpgradeActivity", "Launching purchase flow for DroidVPN subscription.");
                        try {
                            // Each button id maps to one product ID, and the credentials string is
                            // passed as the last argument; isForeignPurchase later compares the
                            // purchase's developer payload with the same string.
                            if (msg.what == R.id.btn1month) {
                                iabHelper.launchPurchaseFlow(UpgradeActivity.this, "1_month_subscription", 1, purchaseListener, getCredentials());
                            }
                            if (msg.what == R.id.btn3months) {
                                iabHelper.launchPurchaseFlow(UpgradeActivity.this, "3_months_subscription", 1, purchaseListener, getCredentials());
                            }
                            if (msg.what == R.id.btn6months) {
                                iabHelper.launchPurchaseFlow(UpgradeActivity.this, "6_months_subscription", 1, purchaseListener, getCredentials());
                            }
                            if (msg.what == R.id.btn1year) {
                                iabHelper.launchPurchaseFlow(UpgradeActivity.this, "1_year_subscription", 1, purchaseListener, getCredentials());
                            }
                            if (msg.what == R.id.btn_5_credit) {
                                iabHelper.launchPurchaseFlow(UpgradeActivity.this, "5_account_credit", 1, purchaseListener, getCredentials());
                            }
                            if (msg.what == R.id.btn_10_credit) {
                                iabHelper.launchPurchaseFlow(UpgradeActivity.this, "10_account_credit", 1, purchaseListener, getCredentials());
                            }
                            if (msg.what == R.id.btn_40_credit) {
                                iabHelper.launchPurchaseFlow(UpgradeActivity.this, "40_account_credit", 1, purchaseListener, getCredentials());
                            }
                            if (msg.what == R.id.btn_100_credit) {
                                iabHelper.launchPurchaseFlow(UpgradeActivity.this, "100_account_credit", 1, purchaseListener, getCredentials());
                            }

                            // Replaces the spinner with the tap-buy prompt while the store's
                            // purchase screen is open; returning here skips setLoading(false), so
                            // purchaseListener clears the loading view.
                            setLoadingMessage(R.string.upgrade_tap_buy, false);
                            return true;
                        } catch (IabAsyncInProgressException ex) {
                            showError("Error launching purchase flow. Another async operation in progress.");
                        }
                    } else {
                        // Maps the error codes to messages, e.g. a reply of "_ACTIVATE_" becomes
                        // -4 and shows upgrade_activate_account; -1 and any other value fall to
                        // the invalid-account text.
                        String error;
                        if (msg.what == -5)
                            error = getText(R.string.upgrade_reseller_only).toString();
                        else if (msg.what == -4)
                            error = getText(R.string.upgrade_activate_account).toString();
                        else if (msg.what == -3)
                            error = getText(R.string.upgrade_connection_error).toString();
                        else if (msg.what == -2)
                            error = getText(R.string.upgrade_ssl_error).toString();
                        else
                            error = getText(R.string.upgrade_invalid_account).toString();
                        showError(error);
                    }
                    // Reached after an error message or a failed launch, so the buttons are shown
                    // again.
                    setLoading(false);
                    return true;
                }
            });

            // Network work runs off the UI thread; this thread only sends a message and never
            // touches views.
            new Thread() {
                @Override
                public void run() {
                    String verificationData;

                    try {
                        // The cr field is "true" only for the four credit buttons and "false" for
                        // the subscriptions.
                        String isCredit = "false";
                        if (buttonId == R.id.btn_5_credit ||
                                buttonId == R.id.btn_10_credit ||
                                buttonId == R.id.btn_40_credit ||
                                buttonId == R.id.btn_100_credit
                        )
                            isCredit = "true";

                        // Form-encoded body: URL-encoded credentials, the credit flag, and a
                        // signature field made by appending two DeviceUtils.randomInt(100, 1000)
                        // results as text.
                        verificationData = "verify=" +
                                DeviceUtils.urlEncode(getCredentials()) +
                                "&cr=" + isCredit + "&signature=" +
                                DeviceUtils.randomInt(100, 1000) +
                                DeviceUtils.randomInt(100, 1000);

                        String url = DeviceUtils.decryptString("V1VaRFhrTVVId0ZWUTExZVNrWmVYZ0JTWGw4WVIxRk1IMWhVUTF0UlYyOVlBd0JCV1VJ", getText(R.string.localhost).toString());
                        // The reply is trimmed so surrounding whitespace does not spoil the exact
                        // matches below.
                        String response = DeviceUtils.postRequest(url, verificationData, context).trim();
                        Log.d("IabHelper", "User verification data: " + response);

                        // Exact string matches; a success sends the clicked button's id to the
                        // handler, and any unrecognized reply becomes -1, the invalid-account
                        // case.
                        if (response.equals("_OK_"))
                            handler.sendEmptyMessage(buttonId);
                        else if (response.equals("_RESELLERONLY_"))
                            handler.sendEmptyMessage(-5);
                        else if (response.equals("_ACTIVATE_"))
                            handler.sendEmptyMessage(-4);
                        else if (response.equals("_CONNECTION_ERROR_"))
                            handler.sendEmptyMessage(-3);
                        else if (response.equals("_SSL_ERROR_"))
                            handler.sendEmptyMessage(-2);
                        else
                            handler.sendEmptyMessage(-1);
                    } catch (Exception e) {
                        Log.e("UpgradeActivity", "ThreadLoading()", e);
                        // Any exception, including one thrown while building the request, is
                        // reported as a connection error (-3).
                        handler.sendEmptyMessage(-3);
                    }
                }
            }.start();
        }
    };

    /**
     * Re-queries owned purchases so one that was paid but not yet consumed can be credited;
     * pendingPaymentsListener starts the consume or reports that none was found.
     */
    private View.OnClickListener checkPaymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (iabHelper == null || !billingReady) {
                showError("In-app billing is not yet ready or not supported");
                return;
            }

            Log.d("UpgradeActivity", "Checking for unconsumed payments.");

            // check for unconsumed payments
            try {
                iabHelper.queryInventoryAsync(pendingPaymentsListener, skuList);
            } catch (IabAsyncInProgressException ex) {
                showError("Error querying payment history. Another operation is still in progress.");
            }

            // Counted even when the query could not start; the == test below reveals the larger
            // credit buttons only on exactly the third tap, and later taps leave them as they are.
            paymentCheckCount++;

            // Show the larger credit options after the third check
            if(paymentCheckCount == 3)
            {
                tenCreditButton.setVisibility(View.VISIBLE);
                fortyCreditButton.setVisibility(View.VISIBLE);
                hundredCreditButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Both link buttons open a web page through openUrl.
     */
    private View.OnClickListener payPalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openUrl("https://shop.example/upgrade");
        }
    };

    private View.OnClickListener resellersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openUrl("https://shop.example/resellers");
        }
    };

    public UpgradeActivity() {
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };
    }

    /**
     * Builds the "username:password" string used for the server check and as the purchase payload.
     * Both parts are trimmed and the password is cut to its first 64 characters; onStart sends the
     * user to the account screen unless the trimmed password is longer than 64, which keeps
     * substring in range. Example: username " user1 " gives "user1:" followed by 64 password
     * characters.
     */
    private String getCredentials() {
        return ConfigManager.username.trim() + ":" +
                ConfigManager.password.trim().substring(0, 64);
    }

    /**
     * Posts the purchase data and signature to the same server address as the account check on its
     * own thread; the reply and any exception are ignored.
     */
    private void sendCheck(final String check, final String signature) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String data = "check=" + DeviceUtils.urlEncode(check) + "&signature=" + DeviceUtils.urlEncode(signature);
                    String url = DeviceUtils.decryptString("V1VaRFhrTVVId0ZWUTExZVNrWmVYZ0JTWGw4WVIxRk1IMWhVUTF0UlYyOVlBd0JCV1VJ", getText(R.string.localhost).toString());
                    DeviceUtils.postRequest(url, data, context).trim();
                } catch (Exception ignored) {
                }
            }
        }.start();
    }

    /**
     * Opens the URL in whichever app handles ACTION_VIEW, in its own task because of
     * FLAG_ACTIVITY_NEW_TASK; when no app can handle it a toast shows the URL that failed.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), getText(R.string.failed_urlopen).toString() + "\n\nURL: " + url, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Changes the text and spinner only while the loading view is visible, so a late call cannot
     * reveal the loading view; status decides whether the spinner shows.
     */
    void setLoadingMessage(@StringRes int message, boolean status) {
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingText.setText(message);
            progressBar.setVisibility(status ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reuses the single dialog built in onCreate, so a new message replaces the text of one
     * already showing.
     */
    void showMessage(String message) {
        alertDialog.setMessage(message);
        alertDialog.setTitle(R.string.upgrade);
        alertDialog.show();
    }

    /**
     * Walks skuList in order and starts a consume for the first owned purchase whose payload
     * matches the current credentials, returning true as soon as one consume starts. At most one
     * consume is started per call; later pending purchases need another check. If consumeAsync
     * throws, the error is shown and the loop moves on to the next product ID. Returns false when
     * nothing was consumed, e.g. an empty inventory or only purchases made with other credentials.
     */
    public boolean consumePendingPurchases(Inventory inventory) {
        for (int i = 0; i < skuList.size(); i++) {
            String sku = skuList.get(i);
            Purchase purchase = inventory.getPurchase(sku);
            if (purchase != null && isForeignPurchase(purchase)) {
                // The loading view is shown before starting; consumeListener clears it when the
                // consume finishes.
                setLoading(true);
                try {
                    iabHelper.consumeAsync(inventory.getPurchase(sku), consumeListener);
                    return true;
                } catch (IabAsyncInProgressException ex) {
                    showError("Error updating account. Another async operation in progress.");
                }
            }
        }
        return false;
    }

    /**
     * True only when the purchase's developer payload equals the current credentials string, which
     * the buy flow passes in; a null payload gives false.
     */
    boolean isForeignPurchase(Purchase purchase) {
        String devPayload = purchase.getDeveloperPayload();
        return getCredentials().equals(devPayload);
    }

    /**
     * The error is always logged, but the dialog is skipped once the helper is gone or the
     * activity is finishing.
     */
    void showError(String msg) {
        Log.e("UpgradeActivity", "**** DroidVPN Upgrade Error: " + msg);
        if (iabHelper == null || isFinishing()) return;
        showMessage(msg);
    }

    /**
     * The button layout and loading view are always set opposite to each other; the text resets to
     * please_wait on every call, so callers wanting another message call setLoadingMessage
     * afterward, as purchaseListener does.
     */
    void setLoading(boolean status) {
        Log.e("UpgradeActivity", "Loading screen shown: " + status);

        upgradeButtonsLayout.setVisibility(status ? View.GONE : View.VISIBLE);
        loadingView.setVisibility(status ? View.VISIBLE : View.GONE);
        loadingText.setText(R.string.please_wait);
        progressBar.setVisibility(status ? View.VISIBLE : View.GONE);
    }

    /**
     * Purchase flow results arrive here; results the helper recognizes are handled by it and
     * passed on to purchaseListener, and the rest go to the default handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("UpgradeActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (iabHelper == null) return;

        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("UpgradeActivity", "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Back is ignored while the loading view is visible so the user cannot leave mid-request; the
     * toolbar's up button goes through here too.
     */
    @Override
    public void onBackPressed() {
        if (loadingView.getVisibility() == View.GONE)
            super.onBackPressed();
    }

    /**
     * The theme is dark when night mode is forced on or on a television, and light otherwise.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("UpgradeActivity", "onCreate()");
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        // setTheme comes before the content view is set so the inflated layout uses the chosen
        // theme.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES || uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            setTheme(R.style.DarkTheme);
        else
            setTheme(R.style.LightTheme);

        context = this;

        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Phones are locked to portrait, except when the UI mode reports a television.
        if (getResources().getBoolean(R.bool.is_mobile_phone)) {
            if(uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        super.setContentView(R.layout.upgrade_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is a custom centered view in place of the default action bar title.
        ActionBar supportActionBar = getSupportActionBar();
        View layout = getLayoutInflater().inflate(R.layout.actionbar_title_layout, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ((TextView) layout.findViewById(R.id.actionbar_textview)).setText(R.string.upgrade_title);
        supportActionBar.setCustomView(layout, params);
        supportActionBar.setDisplayShowCustomEnabled(true);
        supportActionBar.setDisplayShowTitleEnabled(false);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // On televisions the action bar is hidden.
        if(uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            supportActionBar.hide();
        }

        loadingView = findViewById(R.id.loading_view);
        progressBar = findViewById(R.id.progressBar);
        loadingText = findViewById(R.id.loading_text);
        upgradeButtonsLayout = findViewById(R.id.upgrade_buttons);
        oneMonthButton = findViewById(R.id.btn1month);
        oneMonthButton.setOnClickListener(buyClickListener);
        threeMonthsButton = findViewById(R.id.btn3months);
        threeMonthsButton.setOnClickListener(buyClickListener);
        sixMonthsButton = findViewById(R.id.btn6months);
        sixMonthsButton.setOnClickListener(buyClickListener);
        oneYearButton = findViewById(R.id.btn1year);
        oneYearButton.setOnClickListener(buyClickListener);
        fiveCreditButton = findViewById(R.id.btn_5_credit);
        fiveCreditButton.setOnClickListener(buyClickListener);
        tenCreditButton = findViewById(R.id.btn_10_credit);
        tenCreditButton.setOnClickListener(buyClickListener);
        fortyCreditButton = findViewById(R.id.btn_40_credit);
        fortyCreditButton.setOnClickListener(buyClickListener);
        hundredCreditButton = findViewById(R.id.btn_100_credit);
        hundredCreditButton.setOnClickListener(buyClickListener);
        checkPaymentButton = findViewById(R.id.btnCheckPayment);
        checkPaymentButton.setOnClickListener(checkPaymentClickListener);
        paypalButton = findViewById(R.id.btnPayPal);
        paypalButton.setOnClickListener(payPalClickListener);
        resellersButton = findViewById(R.id.btnResellers);
        resellersButton.setOnClickListener(resellersClickListener);

        // One dialog instance shared by showMessage and showError; its OK button only dismisses
        // it.
        alertDialog = new AlertDialog.Builder(this).setNeutralButton("OK", null).create();

        // Order matters: consumePendingPurchases tries the product IDs in this order.
        skuList.add("1_month_subscription");
        skuList.add("3_months_subscription");
        skuList.add("6_months_subscription");
        skuList.add("1_year_subscription");
        skuList.add("5_account_credit");
        skuList.add("10_account_credit");
        skuList.add("40_account_credit");
        skuList.add("100_account_credit");
    }

    /**
     * Disposing and nulling the helper is what the listeners' null checks detect, so callbacks
     * arriving after destroy do nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("UpgradeActivity", "Destroying helper.");
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }

        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("UpgradeActivity", "Exiting onPause()");
    }

    /**
     * Runs on every start. It loads the config if needed, sends the user to the account screen
     * when the credentials are empty, placeholder words, or a password of 64 characters or fewer,
     * and otherwise creates the billing helper once and starts its setup. Any exception is
     * swallowed.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d("UpgradeActivity", "onStart");

        try {
            activityExited = false;

            String appdir = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator;
            String libpath = getApplicationInfo().nativeLibraryDir + File.separator;

            config = ConfigManager.getInstance();
            // loadConfig is tried only when the config is not loaded yet; a failure is only logged
            // and the credential check below still runs.
            if (!ConfigManager.isLoaded() && !ConfigManager.loadConfig(appdir, libpath))
                Log.e("UpgradeActivity", "Cannot load config file!");

            Log.d("UpgradeActivity", "Activity exited:" + activityExited);
            if (!activityExited) {
                // Placeholders are compared ignoring case, e.g. "USERNAME" also counts as unset;
                // the longer-than-64 password rule is what getCredentials relies on.
                if (ConfigManager.username.trim().length() == 0 ||
                        ConfigManager.username.equalsIgnoreCase("Username") ||
                        ConfigManager.password.trim().length() <= 64 ||
                        ConfigManager.password.equalsIgnoreCase("password")
                ) {
                    Intent intent = new Intent(this, AccountActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                }

                // The helper is created once per instance; a later onStart with a live helper
                // skips setup and the inventory query.
                if (iabHelper == null) {
                    iabHelper = new IabHelper(context, DeviceUtils.decryptString("Zkh0LWJIbEVjV0J6SXhrZUFROF9GM2RHQW5WdllXdDJiM0FMTVM0NFhCY2RCM2h3ZEVsN2JYRl9kQVVaQ0FFdEx5UVpkMUJZSDBwUGRHcEVNUjhlSlZVVFlSbFVmR0JJZkhkWVhFQW1PQWdxQUFJZ0MxcGRZbHBmWVdaY1h5WWhXVDFXTkI0YlFYbEVGMlFhV2xoekZ3c2lMUW91QUJ4NFpVVWVmMWRpYkdRZ1JDTXpKeU1CQzJaX1doOXpma1ZVZVhjWkgwSUFZQjRoV21RQVprUWNVeGhnTGdvS0xUSUhLaGxhZFgxY1VVZFdaa2swSzFzQlBnYzBLR0ZMQlFWQ2ZnTkFjeTgxT0Jvek53TmxYbW9QVm1aaloxaGRLQW9HQWlKOVl4bDhSV0o2WjBwOVR3QW5RQ2tETWlZYUd4NTRZbDlFRzBsQ1JBRXJKQzAxTjJoX0J3cDdXVmNYWm05a0l6OVhYMDhZUHl4aVZ3Um9SbDBJR0FZaEd6WmNMMllnSDNjRGZrZG9kbDBmZmpJakIxcFZQZ0lQQjNoWVJWZENmQnBpQlRVZ0h6d0JZQWw5UWxGS1Exa0NXWGt1S3p3cU1qOHFmbjRDVzBaMVkwb2ZSajBpRmcwekxCdzVBbHRrWXdackcwVkZLUnBjTUNaa09IWkxkM0FGWlgxOVFnSUpFVDRnSUJjQkQzTQ", getText(R.string.localhost).toString() + DeviceUtils.decryptResource(R.string.app_namex, context)));
                    // disable debug logging
                    iabHelper.enableDebugLogging(false);

                    // The loading view stays up until setup fails or an inventory listener runs.
                    setLoading(true);
                    // Start setup. This is asynchronous and the specified listener
                    // will be called once setup completes.
                    Log.d("UpgradeActivity", "Starting payment setup...");
                    iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            Log.d("UpgradeActivity", "Payment Setup finished.");

                            // Have we been disposed of in the meantime? If so, quit.
                            if (iabHelper == null)
                                return;

                            // On failure the buttons are shown again but billingReady stays false,
                            // so buy taps keep reporting billing as not initialized.
                            if (!result.isSuccess()) {
                                showError("Problem setting up in-app billing: " + result);
                                setLoading(false);
                                return;
                            }

                            billingReady = true;

                            // Have we been disposed of in the meantime? If so, quit.
                            if (iabHelper == null)
                                return;
                            // IAB is fully set up. Now, let's get an inventory of stuff we own.
                            Log.d("UpgradeActivity", "Setup successful. Querying inventory.");
                            try {
                                iabHelper.queryInventoryAsync(inventoryListener, skuList);
                            } catch (IabAsyncInProgressException ex) {
                                showError("Error querying inventory. Another async operation in progress.");
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Marks the activity as exited; onStart clears the flag again.
     */
    @Override
    public void onStop() {
        super.onStop();
        activityExited = true;
    }

}
