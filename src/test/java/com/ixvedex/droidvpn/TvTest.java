/*
 * Checks that in television UI mode the phone main screen hands over to TVActivity and finishes
 * itself. It then checks that the TV screen's buttons start the settings, account and upgrade
 * screens. Finally it walks the back key through three levels: the logs overlay, the open server
 * list, and the activity itself, which must stop DroidVPNService when it leaves.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvTest {

    /**
     * Class name of the activity the TV screen started most recently. Each call takes one intent
     * off Robolectric's queue of started activities, so calls must follow the clicks in the same
     * order.
     */
    private static String next(TVActivity tv) {
        return shadowOf(tv).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void televisionOpensTvHomeWhoseButtonsAndBackWork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Set before the main screen is launched, so the launch already sees television mode.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainGUIActivity phone = MainScreenTest.launch().get();
        Intent started = shadowOf(phone).getNextStartedActivity();
        assertEquals(TVActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(phone.isFinishing());

        // The TV screen is built from the very intent the phone screen sent, so any extras it
        // carried reach it.
        TVActivity tv = Robolectric.buildActivity(TVActivity.class, started).setup().get();
        MainFragment main = (MainFragment) tv.getSupportFragmentManager().findFragmentByTag("MainUI");
        ListView list = tv.findViewById(R.id.server_listview);
        // The clicks below need a loaded list with more than one server and the fragment back at
        // connectionState 0, so the test waits for both first.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1 && main.connectionState == 0);

        tv.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), next(tv));
        tv.findViewById(R.id.btnAccount).performClick();
        assertEquals(AccountActivity.class.getName(), next(tv));
        tv.findViewById(R.id.btnUpgrade).performClick();
        assertEquals(UpgradeActivity.class.getName(), next(tv));

        // Back: the logs overlay, then the server list, then leave and stop the idle service
        tv.findViewById(R.id.btnLogs).performClick();
        // A pause before the visibility check, since the overlay is shown through a fragment
        // change.
        Host.idleFor(200);
        assertTrue(tv.getSupportFragmentManager().findFragmentByTag("Logs").isVisible());
        tv.onBackPressed();
        Host.idleFor(200);
        assertTrue(main.isVisible());
        tv.findViewById(R.id.ServerSelector).performClick();
        assertTrue(main.isServerListShown());
        // The first back press only closes the server list, so the activity must still be running.
        tv.onBackPressed();
        assertFalse(main.isServerListShown());
        assertFalse(tv.isFinishing());
        tv.onBackPressed();
        assertTrue(tv.isFinishing());
        // Leaving must stop the service, which shows up as the next stopped-service intent the
        // application shadow recorded.
        assertEquals(DroidVPNService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
