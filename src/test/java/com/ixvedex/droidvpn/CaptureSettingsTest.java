/*
 * Tests the screen that captures an encrypted configuration file from a VIEW intent: an https link
 * is downloaded from a local VendorServer, and a file URI is copied. Either way the result lands
 * in DroidVPN.ECF in the files folder, and the outcome text appears in info_text. open builds the
 * intent with the activity class set explicitly and waits for message_view to become visible,
 * which marks the end of the load on success or failure.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ixvedex.droidvpn.stubs.VendorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CaptureSettingsTest {
    /**
     * The success text both tests expect; download and copy failures each show their own text.
     */
    private static final String LOADED = "New Encrypted Configuration File successfully loaded!";

    private CaptureSettingsActivity open(Uri uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .setClass(RuntimeEnvironment.getApplication(), CaptureSettingsActivity.class);
        CaptureSettingsActivity activity = Robolectric.buildActivity(CaptureSettingsActivity.class, intent).setup().get();
        Host.waitFor(() -> activity.findViewById(R.id.message_view).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String message(CaptureSettingsActivity activity) {
        return ((TextView) activity.findViewById(R.id.info_text)).getText().toString();
    }

    private static String ecf(CaptureSettingsActivity activity) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "DroidVPN.ECF").toPath()));
    }

    @Test
    public void linkDownloadsTheConfigAndOkOpensTheMainScreen() throws Exception {
        File served = Files.createTempDirectory("served").toFile();
        Files.write(new File(served, "office.ecf").toPath(), "office-config".getBytes());
        // The stub server serves the temporary folder's files; it is stopped in finally so that a
        // failed assertion doesn't leave it holding port 443.
        VendorServer server = new VendorServer(443, new File("assets/server.db"), 156, served);
        try {
            CaptureSettingsActivity activity = open(Uri.parse("https://vpn-vendor.example/files/office.ecf"));
            assertEquals(LOADED, message(activity));
            assertEquals("office-config", ecf(activity));
            // The downloaded file's name, matching the link's last path segment, is remembered in
            // the ecf_file preference.
            assertEquals("office.ecf", PreferenceManager.getDefaultSharedPreferences(activity).getString("ecf_file", ""));
            activity.findViewById(R.id.btnOK).performClick();
            // OK starts the main screen; getNextStartedActivity returns the intent Robolectric
            // recorded for it.
            assertEquals(MainGUIActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            // A name the server doesn't have gives the download-failure text.
            CaptureSettingsActivity missing = open(Uri.parse("https://vpn-vendor.example/files/missing.ecf"));
            assertEquals("Failed to download configuration file!", message(missing));
        } finally {
            server.stop();
        }
    }

    @Test
    public void openWithAFileCopiesIt() throws Exception {
        File file = File.createTempFile("home", ".ecf");
        Files.write(file.toPath(), "home-config".getBytes());
        CaptureSettingsActivity activity = open(Uri.fromFile(file));
        assertEquals(LOADED, message(activity));
        assertEquals("home-config", ecf(activity));

        // a file that can't be read leaves the older copy and says so
        CaptureSettingsActivity unreadable = open(Uri.fromFile(new File(file.getParent(), "gone.ecf")));
        // Copy failures use a different text from download failures.
        assertEquals("Failed to apply configuration file!", message(unreadable));
        assertEquals("home-config", ecf(unreadable));
    }
}
