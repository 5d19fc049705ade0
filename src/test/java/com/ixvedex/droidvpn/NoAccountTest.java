/*
 * Checks that pressing connect with no saved account opens the account screen instead of
 * connecting.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoAccountTest {

    @Test
    public void startWithoutAccountOpensAccountScreen() throws Exception {
        MainGUIActivity activity = MainScreenTest.launch().get();
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("MainUI");
        // Waits until the screen reaches its starting connection state, so the click is handled as
        // a connect request.
        Host.waitFor(() -> main.connectionState == 0);

        activity.findViewById(R.id.connect_button).performClick();

        // Robolectric records started activities, so the account screen can be checked without
        // running it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
    }
}
