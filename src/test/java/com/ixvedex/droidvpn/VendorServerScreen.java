/*
 * Shared base for the main-screen tests. A subclass first calls serve to start a VendorServer with
 * a chosen server-list file and version number, then calls launch. The helpers then open drawer
 * items, read the list size and watch the progress bar. tearDown stops whatever server is still
 * held in the field.
 */
package com.ixvedex.droidvpn;

import android.view.View;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.ixvedex.droidvpn.stubs.VendorServer;

import org.junit.After;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The main screen against the vendor's web server stand-in, started in this process on port 443.
 */
abstract class VendorServerScreen {
    /**
     * A relative path, so it resolves against the working directory of the test run.
     */
    static final File ASSET_DB = new File("assets/server.db");
    VendorServer server;
    MainGUIActivity activity;

    @After
    public void tearDown() {
        // A test that stops the server itself sets the field to null, which skips this.
        if (server != null) server.stop();
    }

    static File write(String name, byte[] data) throws Exception {
        File f = File.createTempFile(name, ".db");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /** Two servers: "deBerlin" and "frParis". */
    static byte[] smallDb() {
        return new byte[]{'d', 'e', 'B', 'e', 'r', 'l', 'i', 'n', ':', (byte) 203, 0, 113, (byte) 200, '+', 2, '&',
                'f', 'r', 'P', 'a', 'r', 'i', 's', ':', (byte) 203, 0, 113, (byte) 210};
    }

    void serve(File db, int version) throws Exception {
        // This replaces the field without stopping an earlier server, so a test that switches
        // lists must stop the old one first.
        server = new VendorServer(443, db, version, null);
    }

    /** Launches the main screen, which runs its first (weekly) update check. */
    void launch() throws Exception {
        activity = MainScreenTest.launch().get();
        // Waits for exactly one update-check request and for the progress bar to hide, so every
        // test starts after that first check has finished.
        Host.waitFor(() -> server.count("/check-updates/") == 1 && !progressShown());
    }

    boolean progressShown() {
        return activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE;
    }

    void drawer(int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the activity's menu handler directly instead of opening the drawer and tapping an
        // item.
        activity.onNavigationItemSelected(nav.getMenu().findItem(id));
    }

    int listCount() {
        ListView list = activity.findViewById(R.id.server_listview);
        // Gives 0 while no adapter is set, so waits can poll this before the list has loaded.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }
}
