/*
 * Checks the settings screens: which options are shown, how changed values are checked and
 * applied, how the config file is written with a reload request, and how nested screens are kept
 * when the activity is recreated. Values are written straight into shared preferences. The test
 * then reads back the preferences, the static fields of ConfigManager and the preference summaries
 * to see what the listener did.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.preference.ListPreference;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void changesAreCheckedAppliedAndSavedWithAReload() throws Exception {
        MainGUIActivity activity = MainScreenTest.launch().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        Host.idleFor(300);
        // The drawer puts the settings fragment in the main fragment frame.
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.FragmentFrame);

        // root-only switches are gone on an unrooted device
        assertNull(settings.findPreference("bool_run_as_root"));
        assertNull(settings.findPreference("bool_use_vpnservice_api"));
        // the UDP mode default is ConfigManager's
        assertEquals(activity.getString(R.string.udp_mode_compatv2),
                ((ListPreference) settings.findPreference("udp_mode")).getSummary().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Each value is committed on its own, so the change listener sees one key at a time. The
        // idle afterwards lets anything it posted run.
        prefs.edit().putString("udp_port", "70000").commit();
        prefs.edit().putString("tcp_port", "993").commit();
        prefs.edit().putString("link_mtu", "500").commit();
        prefs.edit().putBoolean("bool_enable_ssl", true).commit();
        prefs.edit().putString("connect_only_on", "1").commit();
        Host.idleFor(100);

        // The out-of-range UDP port 70000 is replaced with "0" in the preferences and in
        // ConfigManager. TCP port 993 is kept as given.
        assertEquals("0", prefs.getString("udp_port", ""));
        assertEquals(0, ConfigManager.udpPort);
        assertEquals(993, ConfigManager.tcpPort);
        // An MTU of 500 is replaced with "0" in the same way.
        assertEquals("0", prefs.getString("link_mtu", ""));
        assertEquals(0, ConfigManager.linkMtu);
        assertEquals(1, ConfigManager.enableSsl);
        // Setting connect_only_on to "1" updates the summary to the Wi-Fi-only label.
        assertEquals(activity.getString(R.string.wifi_only),
                ((ListPreference) settings.findPreference("connect_only_on")).getSummary().toString());

        // a nested screen opens on its own, keyed by its screen
        settings.findPreference("screen_connection").performClick();
        Host.idleFor(300);
        // The nested screen is its own fragment, tagged with the key of the screen it shows, and
        // it reads the TCP port saved above.
        SubSettingsFragment sub = (SubSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("screen_connection");
        assertEquals("993", ((androidx.preference.EditTextPreference) sub.findPreference("tcp_port")).getText());
        // The first back closes only the nested screen.
        activity.onBackPressed();
        Host.idleFor(300);

        // Services started earlier are cleared, so only those started by leaving settings are
        // inspected.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving settings writes droidvpn.conf as "key = value" lines, one per line, and the file
        // holds the new TCP port and the SSL switch.
        String conf = new String(Files.readAllBytes(new File(activity.getFilesDir(), "droidvpn.conf").toPath()));
        assertTrue(conf.contains("tcp_port = 993\n"));
        assertTrue(conf.contains("enable_ssl = 1\n"));
        Intent started;
        boolean reload = false;
        // The loop drains every recorded service start, since #RELOADCONFIG may not be the first
        // one.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            reload |= "#RELOADCONFIG".equals(started.getAction());
        }
        assertTrue(reload);
    }

    @Test
    public void anOpenNestedScreenStaysOpenWhenTheScreenIsRecreated() throws Exception {
        ActivityController<MainGUIActivity> main = MainScreenTest.launch();
        NavigationView nav = main.get().findViewById(R.id.nav_view);
        main.get().onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        Host.idleFor(300);
        ((SettingsFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.FragmentFrame))
                .findPreference("screen_connection").performClick();
        Host.idleFor(300);
        // Recreating the main activity must bring back the nested screen, not the top settings
        // page.
        main.recreate();
        Host.idleFor(300);
        assertEquals("screen_connection", main.get().getSupportFragmentManager().findFragmentById(R.id.FragmentFrame).getTag());

        // SettingsActivity hosts the same fragments in its own frame, with the top page tagged
        // "Settings".
        ActivityController<SettingsActivity> tv = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((SettingsFragment) tv.get().getSupportFragmentManager().findFragmentByTag("Settings"))
                .findPreference("screen_connection").performClick();
        Host.idleFor(300);
        tv.recreate();
        Host.idleFor(300);
        assertEquals("screen_connection", tv.get().getSupportFragmentManager().findFragmentById(R.id.SettingsFrame).getTag());
        // Back from the restored nested screen returns to the top page.
        tv.get().onBackPressed();
        Host.idleFor(300);
        assertEquals("Settings", tv.get().getSupportFragmentManager().findFragmentById(R.id.SettingsFrame).getTag());
    }
}
