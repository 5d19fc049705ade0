/*
 * Starts the main screen as the launcher does and checks its first state: the bundled server list
 * and the saved protocol tab. The shared launch() helper is also used by other tests to get a
 * running main activity.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Installs the service before the activity's full setup, so the screen finds it running, and
     * returns the controller so callers can pause or recreate the activity.
     */
    static ActivityController<MainGUIActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainGUIActivity.class);
        Host.installService();
        return Robolectric.buildActivity(MainGUIActivity.class, intent).setup();
    }

    @Test
    public void launcherStartShowsBundledServersAndSavedProtocol() throws Exception {
        // A protocol value of 2 is stored before launch; the asserts show it selects the TCP tab.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("int_conn_protocol", 2).commit();
        MainGUIActivity activity = launch().get();
        ListView list = activity.findViewById(R.id.server_listview);
        // The list holds only its placeholder until the servers load, so a count above 1 means
        // loading has finished.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);

        // the placeholder and the 17 servers of the bundled server.db
        assertEquals(18, list.getAdapter().getCount());
        // The bundled database must have been copied into the app's files directory at startup.
        assertTrue(new java.io.File(activity.getFilesDir(), "server.db").exists());
        assertEquals("Random Server", ((TextView) activity.findViewById(R.id.server_name)).getText().toString());
        int active = ContextCompat.getColor(activity, R.color.light_active_tab_text);
        // The saved tab is drawn in the active text colour, and the other tab must not be.
        assertEquals(active, ((Button) activity.findViewById(R.id.btnTCP)).getCurrentTextColor());
        assertTrue(active != ((Button) activity.findViewById(R.id.btnUDP)).getCurrentTextColor());
    }
}
