/*
 * Checks the service's own rules: connecting on boot under the connect-only-on setting, stopping
 * on request, reacting to network changes, and ending the session on an engine error. Every test
 * starts on a connected mobile network with VPN consent granted. Each @After stops the engine so
 * the next test starts idle.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        useNetwork(ConnectivityManager.TYPE_MOBILE, true);
        Host.grantVpnConsent();
    }

    @After
    public void tearDown() throws Exception {
        DroidVPNService.disconnectEngine();
        Host.waitFor(() -> DroidVPNService.getEngineStatus() == 0);
    }

    /**
     * Replaces the active network through the ConnectivityManager shadow, so the service sees the
     * given type and connection state.
     */
    private void useNetwork(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Waiting for the ready notification means the service's startup has finished, so later
     * commands are not racing it.
     */
    private void startService() throws Exception {
        Host.installService();
        Host.waitFor(() -> ConnectTest.notificationText().equals(app.getString(R.string.vpn_ready_to_connect)));
    }

    private void deliver(String action) throws Exception {
        // Delivers the action as a start command, with flags 0 and start id 1. The idle that
        // follows lets the service act on it.
        Host.service.withIntent(new Intent(app, DroidVPNService.class).setAction(action)).startCommand(0, 1);
        Host.idleFor(300);
    }

    /**
     * Sends the text as what 3 through a Messenger on the service's binder, the same path a bound
     * client uses.
     */
    private void command(String data) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("DATA", data);
        Message msg = Message.obtain(null, 3);
        msg.setData(bundle);
        new Messenger(Host.service.get().onBind(new Intent(app, DroidVPNService.class))).send(msg);
        Host.idleFor(100);
    }

    /**
     * Holds the log list's monitor while counting lines that start with the prefix.
     */
    private long logLines(String prefix) {
        synchronized (DroidVPNService.getLogLines()) {
            return DroidVPNService.getLogLines().stream().filter(l -> l.startsWith(prefix)).count();
        }
    }

    @Test
    public void bootAutoConnectFollowsConnectOnlyOnAndReloadedPreferences() throws Exception {
        ConnectTest.saveAccount("tester");
        // Together these make a boot connect possible: shouldWeConnect is on and a last target is
        // saved. The only thing left to decide is the network rule.
        prefs.edit().putBoolean("shouldWeConnect", true).putString("Last_ProtoIP", "1203.0.113.7")
                .putString("connect_only_on", "1").commit();
        startService();

        deliver("#BOOT");   // WiFi only, on mobile data: stays idle
        // The long idle gives any delayed connect time to happen, so status 0 means the boot was
        // really ignored.
        Host.idleFor(2500);
        assertEquals(0, DroidVPNService.getEngineStatus());

        prefs.edit().putString("connect_only_on", "2").commit();
        // The new setting only takes effect after #RELOADCONFIG makes the service read the
        // preferences again.
        deliver("#RELOADCONFIG");
        deliver("#BOOT");   // mobile data only, on mobile data: connects
        Host.waitFor(() -> DroidVPNService.getEngineStatus() == 2);
        assertEquals(2, DroidVPNService.getEngineStatus());
    }

    @Test
    public void stopServiceStopsOnlyAnIdleServiceThatNeedNotConnect() throws Exception {
        prefs.edit().putBoolean("shouldWeConnect", true).commit();
        startService();
        // While shouldWeConnect is on, #STOP_SERVICE leaves the service running.
        deliver("#STOP_SERVICE");
        assertFalse(shadowOf(Host.service.get()).isStoppedBySelf());

        prefs.edit().putBoolean("shouldWeConnect", false).commit();
        // The reload is needed so the service sees shouldWeConnect turned off before the second
        // stop request.
        deliver("#RELOADCONFIG");
        deliver("#STOP_SERVICE");
        assertTrue(shadowOf(Host.service.get()).isStoppedBySelf());
        Host.service.destroy();

        // stopped while still starting: no network receiver stays registered
        Host.installService();
        // The service is destroyed before its startup finishes. Waiting for the ready notification
        // lets that startup complete, and only then are registered receivers checked for a
        // connectivity one.
        Host.service.destroy();
        Host.waitFor(() -> ConnectTest.notificationText().equals(app.getString(R.string.vpn_ready_to_connect)));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void networkChangeReconnectsAndNetworkLossDisconnects() throws Exception {
        ConnectTest.saveAccount("tester");
        startService();
        // Sends a connect command directly, without using any screen.
        command("#CONNECT:1203.0.113.7");
        Host.waitFor(() -> DroidVPNService.getEngineStatus() == 2);
        assertEquals(1, logLines("Info: Connecting to"));

        useNetwork(ConnectivityManager.TYPE_WIFI, true);
        // Switching to Wi-Fi and announcing it makes the service connect again, which logs a
        // second connecting line.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Host.waitFor(() -> logLines("Info: Connecting to") == 2 && DroidVPNService.getEngineStatus() == 2);
        assertEquals(2, logLines("Info: Connecting to"));

        // The no-connectivity extra marks the network as lost, and the service disconnects.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE")
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Host.waitFor(() -> DroidVPNService.getEngineStatus() == 0);
        assertEquals(0, DroidVPNService.getEngineStatus());
    }

    @Test
    public void engineErrorEndsTheSessionAndStopsReconnecting() throws Exception {
        // This account name makes the connect end in an engine error.
        ConnectTest.saveAccount("Username");
        startService();
        command("#CONNECT:1203.0.113.7");
        Host.waitFor(() -> DroidVPNService.getLastError().length() > 0 && DroidVPNService.getEngineStatus() == 0);

        assertTrue(DroidVPNService.getLastError(), DroidVPNService.getLastError().startsWith("Incorrect Username"));
        assertEquals(0, DroidVPNService.getEngineStatus());
        // The error turns shouldWeConnect off, so the service does not keep reconnecting.
        assertFalse(prefs.getBoolean("shouldWeConnect", true));
        // No line starting with "#" is kept in the log.
        assertEquals(0, logLines("#"));
    }
}
