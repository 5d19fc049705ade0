/*
 * Robolectric tests of the account screen. One test fills in a username and password, saves, and
 * checks that droidvpn.conf holds the username and a salted SHA-256 hex digest of the password; it
 * then reopens the screen to see the stored username and a masked password. The other test checks
 * that a username containing @ is refused with a dialog and is not written.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private AccountActivity open() throws Exception {
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Treats an enabled save button as the screen having finished loading; Host.waitFor runs
        // the main looper meanwhile and stops after about 10 s.
        Host.waitFor(() -> activity.findViewById(R.id.btnSave).isEnabled());
        return activity;
    }

    private static String conf(AccountActivity activity) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "droidvpn.conf").toPath()));
    }

    @Test
    public void savesUsernameAndHashedPasswordThenShowsTheMask() throws Exception {
        AccountActivity activity = open();
        ((EditText) activity.findViewById(R.id.txtUsername)).setText("bob");
        ((EditText) activity.findViewById(R.id.txtPassword)).setText("secret12");
        activity.findViewById(R.id.btnSave).performClick();
        // Waits for the activity to finish before the config file is read below.
        Host.waitFor(activity::isFinishing);

        assertTrue(activity.isFinishing());
        // The expected stored value: the hex digest of the password with a fixed suffix appended
        // before hashing, followed by the character 8.
        String expected = DeviceUtils.sha256Hex("secret12"
                + "UVZCCRaXLKMPd33VVINDPRghUNKMTzgLOTbORXxjZMHIbSjWZvbjVPX3a2EUBQQ2O1uRS6HkGcR") + "8";
        assertTrue(conf(activity).contains("username = bob\n"));
        assertTrue(conf(activity).contains("password = " + expected + "\n"));

        AccountActivity again = open();
        assertEquals("bob", ((EditText) again.findViewById(R.id.txtUsername)).getText().toString());
        // The stored hash is not shown; the field holds eight asterisks instead.
        assertEquals("********", ((EditText) again.findViewById(R.id.txtPassword)).getText().toString());
    }

    @Test
    public void usernameWithAtIsRefusedAndNothingSaved() throws Exception {
        AccountActivity activity = open();
        ((EditText) activity.findViewById(R.id.txtUsername)).setText("bob@example.org");
        ((EditText) activity.findViewById(R.id.txtPassword)).setText("secret12");
        activity.findViewById(R.id.btnSave).performClick();
        // No finish is expected here, so the test idles a fixed 300 ms before checking for the
        // dialog.
        Host.idleFor(300);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        // conf reads droidvpn.conf, so this also requires the file to exist after a refused save.
        assertFalse(conf(activity).contains("bob"));
    }
}
