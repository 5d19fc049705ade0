package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndCheckIpTest extends VendorServerScreen {

    @Test
    public void checkIpShowsTheDialogRefusesWhileBusyAndReportsAStoppedServer() throws Exception {
        serve(ASSET_DB, 156);
        launch();
        drawer(R.id.nav_checkip);
        drawer(R.id.nav_checkip);
        assertEquals(activity.getString(R.string.droidvpn_busy), ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("IP Address: 127.0.0.1"));
        assertTrue(message, message.contains("Country: Local network"));
        assertTrue(message, message.contains("DISCONNECTED"));
        dialog.dismiss();

        server.stop();
        server = null;
        drawer(R.id.nav_checkip);
        Host.waitFor(() -> !progressShown());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
    }

    @Test
    public void newServerListIsDownloadedAndShownThenNoUpdateUntilTheListChanges() throws Exception {
        serve(write("small", smallDb()), 156);
        launch();
        Host.waitFor(() -> listCount() == 3);
        assertEquals(3, listCount());
        assertEquals("Server list updated!", ShadowToast.getTextOfLatestToast());
        assertTrue(Arrays.equals(smallDb(), Files.readAllBytes(new File(activity.getFilesDir(), "server.db").toPath())));

        drawer(R.id.nav_update);
        Host.waitFor(() -> server.count("/check-updates/") == 2 && !progressShown());
        assertEquals(activity.getString(R.string.updating_server_noupdate), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newVersionOpensTheUpdateDialogWhoseYesOpensTheStore() throws Exception {
        serve(ASSET_DB, 157);
        launch();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.ixvedex.droidvpn", store.getDataString());
    }

    @Test
    public void aChosenServerStillListedAfterAShorterUpdateIsTheOneConnected() throws Exception {
        ConnectTest.saveAccount("tester");
        Host.grantVpnConsent();
        serve(ASSET_DB, 156);
        launch();
        ListView list = activity.findViewById(R.id.server_listview);
        list.performItemClick(null, 17, 17);
        String name = (String) ((Map<?, ?>) list.getAdapter().getItem(17)).get("server_name");
        server.stop();
        serve(write("short", ("us" + name + ":\u00cb\u0000q\u00dc").getBytes(StandardCharsets.ISO_8859_1)), 156);
        drawer(R.id.nav_update);
        Host.waitFor(() -> listCount() == 2);

        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("MainUI");
        Host.waitFor(() -> main.connectionState == 0 && main.serviceBound);
        activity.findViewById(R.id.connect_button).performClick();
        assertEquals("203.0.113.220", MainFragment.serverAddress);
        Host.waitFor(() -> main.connectionState == 2);
        DroidVPNService.disconnectEngine();
        Host.waitFor(() -> DroidVPNService.getEngineStatus() == 0);
        Host.service.destroy();
    }
}
