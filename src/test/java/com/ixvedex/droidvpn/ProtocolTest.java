/*
 * Checks that changing the protocol tab during a session reconnects over the new protocol and that
 * the choice is saved. Connect attempts are counted from the service's shared log, and an @After
 * step stops the engine so the next test starts idle.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @After
    public void stopService() throws Exception {
        // The engine status is static across tests, so each test waits here for it to return to 0.
        DroidVPNService.disconnectEngine();
        Host.waitFor(() -> DroidVPNService.getEngineStatus() == 0);
    }

    /**
     * Counts connect attempts over one protocol, such as "Info: Connecting to ... over TCP...".
     * The count runs under the list's own monitor, so a writer that also locks it cannot change it
     * mid-stream.
     */
    static long connectingLines(String protocol) {
        synchronized (DroidVPNService.getLogLines()) {
            return DroidVPNService.getLogLines().stream()
                    .filter(l -> l.startsWith("Info: Connecting to") && l.endsWith("over " + protocol + "...")).count();
        }
    }

    @Test
    public void protocolTabWhileConnectedReconnectsAndIsKept() throws Exception {
        ConnectTest.saveAccount("tester");
        Host.grantVpnConsent();
        MainGUIActivity activity = MainScreenTest.launch().get();
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("MainUI");
        Host.waitFor(() -> main.connectionState == 0);
        activity.findViewById(R.id.connect_button).performClick();
        Host.waitFor(() -> main.connectionState == 2);
        // The first connect uses UDP, the default when no protocol has been saved.
        assertEquals(1, connectingLines("UDP"));

        activity.findViewById(R.id.btnTCP).performClick();
        // Both conditions are awaited together, since the reconnect logs its TCP line before the
        // session is up again.
        Host.waitFor(() -> connectingLines("TCP") == 1 && main.connectionState == 2);
        assertEquals(1, connectingLines("TCP"));
        // After the switch, the saved target begins with 2, the same value that selects TCP in
        // MainScreenTest.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("Last_ProtoIP", "").startsWith("2203.0.113."));

        // A second click on connect ends the session.
        activity.findViewById(R.id.connect_button).performClick();
        Host.waitFor(() -> main.connectionState == 0);
        // A fresh launch is paused so its pause path runs; afterwards the stored protocol value is
        // 2.
        MainScreenTest.launch().pause();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("int_conn_protocol", 0));
    }
}
