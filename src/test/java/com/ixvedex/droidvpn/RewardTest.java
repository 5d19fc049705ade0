/*
 * Checks the rewards screen: after setup the ad banner is added to its container, and asking for a
 * video before one has loaded shows a notice.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RewardTest {

    @Test
    public void adsInitialiseBannerLoadsAndWatchWaitsForTheVideo() throws Exception {
        RewardActivity activity = Robolectric.buildActivity(RewardActivity.class).setup().get();
        // Idling gives ad initialisation and the banner load time to run.
        Host.idleFor(500);
        FrameLayout container = activity.findViewById(R.id.adContainerView);
        assertTrue(container.getChildAt(0) instanceof AdView);

        activity.findViewById(R.id.btnWatchVideo).performClick();
        Host.idleFor(100);
        // The notice is the most recent dialog Robolectric recorded, and its text is read from the
        // platform message view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Ads is not loaded yet!",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
