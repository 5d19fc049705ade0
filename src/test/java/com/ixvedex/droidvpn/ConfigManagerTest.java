/*
 * Tests ConfigManager's static options: the range checks in applyOption, the modified flag, saving
 * and reloading droidvpn.conf, and merging a .dcf over the current settings. setUp loads the
 * config from the app's files folder before each test, so each test starts from the state
 * loadConfig leaves.
 */
package com.ixvedex.droidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    private String dir;

    @Before
    public void setUp() {
        // Ends with a separator because file names are joined directly onto dir, as in dir +
        // "droidvpn.conf".
        dir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + File.separator;
        assertTrue(ConfigManager.loadConfig(dir, "/lib/"));
    }

    @Test
    public void optionsAreRangeCheckedAndMarkModified() {
        assertFalse(ConfigManager.isModified());
        // UDP_PORT in capitals still matches udp_port, and 70000 is above the 65535 port limit, so
        // it is rejected and the port stays 0.
        ConfigManager.applyOption("UDP_PORT", "70000");
        assertEquals(0, ConfigManager.udpPort);
        ConfigManager.applyOption("tcp_port", "8080");
        assertEquals(8080, ConfigManager.tcpPort);
        ConfigManager.applyOption("link_mtu", "1500");
        assertEquals(0, ConfigManager.linkMtu);
        ConfigManager.applyOption("enable_ssl", "5");
        assertEquals(1, ConfigManager.enableSsl);
        ConfigManager.applyOption("route_delay", "11");
        assertEquals(5, ConfigManager.routeDelay);
        // proxy_host is not set to a.b; the option stays an empty string.
        ConfigManager.applyOption("proxy_host", "a.b");
        assertEquals("", ConfigManager.proxyHost);
        assertTrue(ConfigManager.isModified());
    }

    @Test
    public void savedConfigLoadsBackAndDcfMergesIntoIt() throws Exception {
        ConfigManager.applyOption("username", "alice");
        ConfigManager.applyOption("udp_mode", "1");
        assertTrue(ConfigManager.saveConfig(dir + "droidvpn.conf"));
        // Saving clears the modified flag.
        assertFalse(ConfigManager.isModified());

        // Defaults are restored first, so the values checked below must come from the reloaded
        // file.
        ConfigManager.loadDefaults(dir, "/lib/");
        assertTrue(ConfigManager.loadConfig(dir, "/lib/"));
        assertEquals("alice", ConfigManager.username);
        assertEquals(1, ConfigManager.udpMode);

        File dcf = new File(dir, "test.dcf");
        try (FileWriter w = new FileWriter(dcf)) {
            // The comment line is skipped; udp_mode 9 is not accepted and ends as 0, while
            // username, absent from the file, keeps alice.
            w.write("# comment\ntcp_port = 993\nudp_mode = 9\n");
        }
        assertTrue(ConfigManager.loadDcf(dcf.getPath(), dir));
        assertEquals(993, ConfigManager.tcpPort);
        assertEquals(0, ConfigManager.udpMode);
        assertEquals("alice", ConfigManager.username);
        // A missing .dcf makes loadDcf return false.
        assertFalse(ConfigManager.loadDcf(dir + "missing.dcf", dir));
    }
}
