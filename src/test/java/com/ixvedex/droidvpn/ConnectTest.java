/*
 * Runs a full connect and disconnect through the main screen against the service that Host
 * creates, with VPN consent granted beforehand and a saved username. After start, the test waits
 * for state 2, the Stop label, a tunnel-ready log line and a traffic notification with down and up
 * arrows; after stop, it waits for state 0 and the Start label. The @After method disconnects the
 * engine, waits for status 0 and destroys the service, so later tests don't start with one
 * running.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    static void saveAccount(String username) {
        String dir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + File.separator;
        // Loads the current config with target/native/ as the library folder, the same folder
        // Host.installService sets.
        ConfigManager.loadConfig(dir, "target/native/");
        ConfigManager.applyOption("username", username);
        ConfigManager.saveConfig(dir + "droidvpn.conf");
    }

    static String notificationText() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under this fixed id; if there is none the result is an
        // empty string, so waitFor conditions don't throw.
        Notification n = shadowOf(nm).getNotification(77866);
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @After
    public void stopService() throws Exception {
        DroidVPNService.disconnectEngine();
        Host.waitFor(() -> DroidVPNService.getEngineStatus() == 0);
        if (Host.service != null) Host.service.destroy();
    }

    @Test
    public void startConnectsAndStopDisconnects() throws Exception {
        saveAccount("tester");
        Host.grantVpnConsent();
        MainGUIActivity activity = MainScreenTest.launch().get();
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("MainUI");
        Button start = activity.findViewById(R.id.connect_button);
        // Taps only once the screen reports state 0 and a bound service, so the click reaches the
        // service.
        Host.waitFor(() -> main.connectionState == 0 && main.serviceBound);

        start.performClick();
        Host.waitFor(() -> main.connectionState == 2);
        assertEquals(2, main.connectionState);
        assertEquals("Stop", start.getText().toString());
        assertTrue(DroidVPNService.getLogLines().contains("Info: Tunnel ready"));
        Host.waitFor(() -> notificationText().startsWith("\u2193 "));
        // Passing the text as the assertion message shows it if the match fails.
        assertTrue(notificationText(), notificationText().matches("\u2193 .* - \u2191 .*"));

        start.performClick();
        Host.waitFor(() -> main.connectionState == 0);
        assertEquals("Start", start.getText().toString());
    }
}
