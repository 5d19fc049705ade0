/*
 * Builds each listed older screen on its own and checks that it inflates its layout and stays
 * open.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    /**
     * Uses the screen's simple name as the assertion message, so a failure names the screen.
     * Idling first lets any startup work that might close the screen run.
     */
    private static void opens(Class<? extends Activity> screen, int viewId) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Host.idleFor(200);
        assertNotNull(screen.getSimpleName(), activity.findViewById(viewId));
        assertFalse(screen.getSimpleName(), activity.isFinishing());
    }

    @Test
    public void eachDeclaredOlderScreenOpensWhenStartedDirectly() throws Exception {
        opens(About.class, R.id.txtVersion);
        opens(Account.class, R.id.btnSave);
        opens(CheckConnection.class, R.id.ok_button);
        opens(RewardsActivity.class, R.id.btnWatchVideo);
        // The settings screen is checked through the platform list id rather than an app id.
        opens(Settings.class, android.R.id.list);
        opens(Troubleshoot.class, R.id.start_button);
    }
}
