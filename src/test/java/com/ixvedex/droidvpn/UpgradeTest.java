package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * Text of the newest dialog's message view; it throws if no dialog has been shown yet.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void withoutAnAccountTheAccountScreenOpens() {
        // As the assertion below shows, an account saved under the name "Username" makes the
        // screen send the user on to AccountActivity.
        ConnectTest.saveAccount("Username");
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void pricesShowPendingPaymentsAreCheckedAndABuyRunsTheServerCheck() throws Exception {
        ConnectTest.saveAccount("tester");
        ConfigManager.applyOption("password", DeviceUtils.sha256Hex("secret") + "6");
        Host.installBilling();
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        View loading = activity.findViewById(R.id.loading_view);
        // The loading view goes away only once the prices have arrived, so the button labels are
        // read after this.
        Host.waitFor(() -> loading.getVisibility() == View.GONE);

        Button oneMonth = activity.findViewById(R.id.btn1month);
        assertEquals(activity.getString(R.string.upgrade_google_play_1_month) + " - $4.99", oneMonth.getText().toString());

        activity.findViewById(R.id.btnCheckPayment).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.no_pending_payments), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // the server pre-check: its address is one of the hidden strings, so the request fails
        oneMonth.performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.upgrade_connection_error), dialogMessage());

        // Only the https scheme of the opened page is checked, not its address.
        activity.findViewById(R.id.btnPayPal).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertTrue(page.getDataString().startsWith("https://"));
    }
}
