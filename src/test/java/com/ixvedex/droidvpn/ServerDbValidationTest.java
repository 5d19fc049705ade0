/*
 * Checks that a bad server list, whether left from an earlier download or served by the update
 * check, never replaces server.db. The helpers and the served endpoint come from
 * VendorServerScreen. The test first starts with a truncated pending file and no update due, then
 * triggers an update by hand against a corrupt list.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServerDbValidationTest extends VendorServerScreen {

    @Test
    public void truncatedOrCorruptListsNeverReplaceServerDb() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File serverDb = new File(files, "server.db");
        File newDb = new File(files, "new.server.db");
        // The bundled asset is the reference that server.db must still equal at the end.
        byte[] asset = Files.readAllBytes(ASSET_DB.toPath());
        byte[] truncated = Arrays.copyOf(smallDb(), 11);   // the address cut short
        byte[] corrupt = Arrays.copyOf(smallDb(), 27);
        corrupt[26] = '#';                                 // an explicit address with no bytes
        // The truncated list is left as a pending new.server.db before launch, so startup sees it.
        Files.write(newDb.toPath(), truncated);
        // checked this week: no update check at start
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("int_last_db_update", (int) (System.currentTimeMillis() / 1000)).commit();
        // The corrupt list is what the update check will download.
        serve(write("corrupt", corrupt), 156);

        activity = MainScreenTest.launch().get();
        Host.waitFor(() -> listCount() > 1);
        // No request was made because the last update time was set to now.
        assertEquals(0, server.count("/check-updates/"));
        assertArrayEquals(asset, Files.readAllBytes(serverDb.toPath()));
        // The pending truncated file is left as it was, and server.db still holds the asset with
        // its 18 entries.
        assertArrayEquals(truncated, Files.readAllBytes(newDb.toPath()));
        assertEquals(18, listCount());

        // The drawer's update item forces a check despite the recent update time.
        drawer(R.id.nav_update);
        Host.waitFor(() -> !progressShown() && server.count("/check-updates/") == 1);
        // The extra idle lets anything that runs after the download finish before the files are
        // compared.
        Host.idleFor(500);
        // The corrupt download is stored as new.server.db, but server.db still equals the asset.
        assertArrayEquals(corrupt, Files.readAllBytes(newDb.toPath()));
        assertArrayEquals(asset, Files.readAllBytes(serverDb.toPath()));
    }
}
