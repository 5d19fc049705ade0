/*
 * Checks that the logs screen shows the service log and applies its filtering rules to lines as
 * they arrive. The test launches the main screen, waits for the service to log something, and
 * opens the logs page from the drawer. It then sends raw lines straight to the fragment's reply
 * messenger and reads back what the list adapter holds.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Message;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /**
     * Copies the adapter's items in display order, casting each to String, so whole-list
     * assertions can compare plain lists.
     */
    private static List<String> shown(ListView list) {
        List<String> lines = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) lines.add((String) adapter.getItem(i));
        return lines;
    }

    @Test
    public void showsTheServiceLogLiveWithItsFilteringRules() throws Exception {
        MainGUIActivity activity = MainScreenTest.launch().get();
        // The service log must be non-empty before the page opens, so the first assertion sees the
        // startup hint rather than an empty list.
        Host.waitFor(() -> DroidVPNService.getLogLines().size() > 0);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logs));
        // Gives the drawer's fragment transaction time to commit before the fragment and its list
        // are looked up.
        Host.idleFor(300);
        LogsFragment logs = (LogsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.FragmentFrame);
        ListView list = activity.findViewById(R.id.LogsList);
        assertTrue(shown(list).contains(activity.getString(R.string.tap_start_button)));

        // From the expected tail, the "Info: " prefix is stripped, while "Error: " lines keep
        // theirs. The #STAT, Debug and Syslog lines never appear, and the info line right after
        // the error is dropped. The later retry and connected lines come back.
        for (String line : new String[]{"#STAT:1:2", "Info: Connecting to server", "Debug: socket 5",
                "Syslog: kernel", "Error: Server is down", "Info: after the error",
                "Info: Retrying connection...", "Info: Connected"}) {
            Bundle data = new Bundle();
            data.putString("DATA", line);
            // Uses what 4 with the text under "DATA", the same shape every line in this test is
            // sent in.
            Message msg = Message.obtain(null, 4);
            msg.setData(data);
            logs.replyMessenger.send(msg);
        }
        // The messenger delivers on the main looper, so the list only changes after idling.
        Host.idleFor(200);
        List<String> lines = shown(list);
        // Earlier service lines may come before the injected ones, so the comparison starts at the
        // first injected line that is shown.
        int start = lines.indexOf("Connecting to server");
        assertEquals(List.of("Connecting to server", "Error: Server is down", "Retrying connection...", "Connected"),
                lines.subList(start, lines.size()));

        // the list keeps its last 100 lines, and dropped lines take none away
        for (int i = 0; i < 110; i++) {
            Bundle data = new Bundle();
            data.putString("DATA", i < 105 ? "Info: line " + i : "Syslog: kernel");
            Message msg = Message.obtain(null, 4);
            msg.setData(data);
            logs.replyMessenger.send(msg);
        }
        Host.idleFor(200);
        lines = shown(list);
        assertEquals(100, lines.size());
        assertEquals("line 5", lines.get(0));
    }
}
