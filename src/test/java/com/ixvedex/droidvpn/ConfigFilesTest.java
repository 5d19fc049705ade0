/*
 * Tests loading config files from the settings screen through FilePicker. setUp fills a temporary
 * folder with a subfolder, an .ecf, a .dcf and a .txt file, points the ecf_file_path preference at
 * it, grants storage reading, opens the main screen and navigates to settings. pick drives the
 * whole round trip: it taps load, captures the started FilePicker, chooses a file by name and
 * hands the picker's result back. An .ecf is copied to DroidVPN.ECF, and a .dcf is merged into the
 * current options and saved.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.preference.Preference;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConfigFilesTest {
    private MainGUIActivity activity;
    private SettingsFragment settings;
    private File folder;

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("configs").toFile();
        new File(folder, "sub").mkdir();
        try (FileWriter w = new FileWriter(new File(folder, "my.ecf"))) {
            w.write("encrypted-config");
        }
        try (FileWriter w = new FileWriter(new File(folder, "extra.dcf"))) {
            w.write("tcp_port = 995\n");
        }
        new File(folder, "notes.txt").createNewFile();
        // commit writes synchronously, so the path is stored before the screen is launched below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ecf_file_path", folder.getPath()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        activity = MainScreenTest.launch().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        Host.idleFor(300);
        // Idling first lets the navigation's fragment transaction run, so FragmentFrame holds the
        // settings fragment.
        settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.FragmentFrame);
    }

    /** Taps "load config", picks the named file in FilePicker and hands the result back. */
    private void pick(String name) throws Exception {
        settings.findPreference("load_config").performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilePicker.class.getName(), request.intent.getComponent().getClassName());

        FilePicker picker = Robolectric.buildActivity(FilePicker.class, request.intent).setup().get();
        ListView list = picker.findViewById(R.id.file_list);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Keeps the last match by name; position stays -1 if no entry has that name.
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) position = i;
        }
        // Folders come first in the listing, and only the .ecf and .dcf files are listed beside
        // them.
        assertEquals("sub", ((File) list.getAdapter().getItem(0)).getName());
        assertEquals(3, list.getAdapter().getCount());   // no notes.txt
        // Choosing a file ends the picker with its result set.
        list.performItemClick(null, position, position);
        assertTrue(picker.isFinishing());
        // The picker's result is delivered to the main activity by hand, paired with the request
        // intent it answers.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Host.idleFor(200);
    }

    @Test
    public void ecfIsLoadedThroughThePickerAndUnloadedByTheNextTap() throws Exception {
        File ecf = new File(activity.getFilesDir(), "DroidVPN.ECF");
        pick("my.ecf");
        Preference load = settings.findPreference("load_config");
        assertEquals("encrypted-config", new String(Files.readAllBytes(ecf.toPath())));
        assertEquals("Loaded my.ecf file", load.getSummary().toString());
        assertEquals(activity.getString(R.string.unload_ecf), load.getTitle().toString());

        // With an ECF loaded, the same preference acts as unload: one tap deletes the copy and
        // restores the load title.
        load.performClick();
        assertFalse(ecf.exists());
        assertEquals(activity.getString(R.string.load_ecf), load.getTitle().toString());
    }

    @Test
    public void dcfIsAppliedToTheCurrentSettings() throws Exception {
        pick("extra.dcf");
        // The option reaches ConfigManager's static state and is also saved to droidvpn.conf.
        assertEquals(995, ConfigManager.tcpPort);
        String conf = new String(Files.readAllBytes(new File(activity.getFilesDir(), "droidvpn.conf").toPath()));
        assertTrue(conf.contains("tcp_port = 995\n"));

        // a file with a number that isn't one is refused, not a crash
        new File(folder, "extra.dcf").delete();
        try (FileWriter w = new FileWriter(new File(folder, "bad.dcf"))) {
            w.write("udp_port = fifty\n");
        }
        pick("bad.dcf");
        // The refusal is reported by a toast naming the file.
        assertEquals("Failed to load bad.dcf!", ShadowToast.getTextOfLatestToast());
    }
}
