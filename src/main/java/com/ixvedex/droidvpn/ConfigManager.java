/*
 * Holds every connection and UI setting in static fields and moves them between memory and
 * droidvpn.conf, a text file of key = value lines. loadConfig resets all fields with loadDefaults,
 * then passes each usable line to applyOption, which matches the key case-insensitively, checks
 * the value and stores it; without a file it writes the defaults out via saveConfig. loadDcf
 * overlays another file of the same format and saves the result as droidvpn.conf. applyOption sets
 * the modified flag, which the loaders clear after each line and a successful save clears; the
 * getInstance object holds no state.
 */
package com.ixvedex.droidvpn;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class ConfigManager {
    public static String newProcContext;
    public static String newProcRoot;
    public static String newProcUsername;
    public static String binPath;
    public static String filesPath;
    /**
     * Lazily created; volatile so the double-checked test in getInstance sees a fully built
     * object.
     */
    private static volatile ConfigManager instance;
    /**
     * Private object used as the monitor in getInstance; it exists from class initialisation,
     * before any caller can lock it.
     */
    private static final ConfigManager LOCK = new ConfigManager();
    public static String tunKoPath;
    public static int autoConnectModem;
    public static int autoReconnect;
    public static int compressionMode;
    public static int connProtocol;
    public static int icmpBuffer;
    public static int linkMtu;
    public static int routeDelay;
    public static int icmpConnectionType;
    public static int proxyEnabled;
    public static int serverProxyEnabled;
    public static int proxyType;
    public static String proxyHost;
    public static int proxyPort;
    public static String proxyUsername;
    public static String proxyPassword;
    public static int enableHttpHeaders;
    public static String httpHeaders;
    public static String proxyHttpHeaders;
    public static int selectedServer;
    public static int setDefaultGateway;
    public static int tcpBuffer;
    public static int tcpLocalPort;
    public static int udpBuffer;
    public static int udpPort;
    public static int udpLocalPort;
    public static int workingUdpPort;
    public static int tcpPort;
    public static int windowLeft;
    public static int windowTop;
    public static int dnsLeakProtection;
    public static int udpMode;
    public static int udpMode1MaxT;
    public static int udpMode1MaxR;
    public static int runOnStartup;
    public static int enableMtuScan;
    public static int enablePortScan;
    public static int enablePortTesting;
    public static int enableIpExceptions;
    public static String ipExceptions;
    public static int enableSsl;
    public static int hideWhenMinimized;
    public static int runAsRoot;
    public static int useVpnServiceApi;
    public static int debugLevel;
    public static int showLogs;
    public static int connectOnStartup;
    public static int showConnectionDialog;
    public static int showPopupNotifications;
    public static int useIpHelper;
    public static int verboseLogging;
    public static String tunDeviceName;
    public static String username;
    public static String password;
    /**
     * Set by loadConfig or loadDcf once a file has been read or written successfully; never
     * cleared in this class.
     */
    private static boolean loaded = false;
    /**
     * True after an applyOption or setOption call not yet followed by a loader line or successful
     * save.
     */
    private static boolean modified = false;

    private ConfigManager() {
    }

    // max == -1 means no upper bound; max == 1 treats the option as a flag
    private static int ValidateIntOption(String value, int min, int max, int def) {
        // An empty value counts as 0, so a flag with no value is off and a ranged option gets 0 or
        // def depending on min.
        if (value.length() == 0) {
            value = "0";
        }
        if (max == -1) {
            // Any value at or above min is kept, otherwise def.
            return (Integer.parseInt(value) >= min) ? Integer.parseInt(value) : def;
        } else if (max == 1) {
            // Flag mode ignores min and def: 1 or more gives 1, anything lower 0, e.g. "5" gives 1
            // and "-2" gives 0.
            return (Integer.parseInt(value) >= max) ? 1 : 0;
        } else {
            // A value outside min..max gives def, e.g. udp_port "70000" gives 0. Non-numeric text
            // makes Integer.parseInt throw NumberFormatException to the caller; the file loaders
            // then return false.
            return (Integer.parseInt(value) > max || Integer.parseInt(value) < min) ? def : Integer.parseInt(value);
        }
    }

    /**
     * The unsynchronised first test skips locking once the object exists; the second test inside
     * the lock stops two threads each creating one. Settings are static, so all callers see the
     * same values.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps defaultVal, the field's current value, when the new text is empty or shorter than
     * minLen; e.g. proxy_host "abc" with minLen 4 leaves the previous host. So a file key with an
     * empty value never clears a text setting.
     */
    private static String chooseStr(String configured, String defaultVal, int minLen) {
        return (configured.isEmpty() || configured.length() < minLen) ? defaultVal : configured;
    }

    /**
     * Goes through applyOption, so the number gets the same range checks as a file value and marks
     * the settings modified.
     */
    protected static void setOption(String option, int intvalue) {
        applyOption(option, Integer.toString(intvalue));
    }

    /**
     * Writes one key = value line in the format the loaders parse; an IOException is logged under
     * the Config tag and returned as false.
     */
    private static boolean writeConfigInt(FileWriter writer, String option, int value) {
        try {
            writer.write(option + " = " + Integer.toString(value) + "\n");
            return true;
        } catch (IOException e) {
            Log.e("Config", "WriteConfigInt()", e);
            return false;
        }
    }

    /**
     * The value is written as is, so it must not contain a line break or it would be read back as
     * separate lines.
     */
    private static boolean writeConfigString(FileWriter writer, String option, String value) {
        try {
            writer.write(option + " = " + value + "\n");
            return true;
        } catch (IOException e) {
            Log.e("Config", "WriteConfigString()", e);
            return false;
        }
    }

    /**
     * Rewrites the whole file: the old one is removed, then settings are written in sections under
     * # headers, which the loaders skip. Returns false on an IOException, leaving modified set.
     */
    protected static boolean saveConfig(String configPath) {
        Log.d("Config", "SaveConfig() : " + configPath);
        DeviceUtils.deleteFile(configPath);
        try {
            // Append mode relies on the deleteFile call above to start from an empty file.
            FileWriter writer = new FileWriter(configPath, true);
            writer.write("# DroidVPN Configuration File\n");
            writer.write("# Version: 156\n\n");
            writeConfigInt(writer, "udp_port", udpPort);
            writeConfigInt(writer, "tcp_port", tcpPort);
            writeConfigInt(writer, "udp_local_port", udpLocalPort);
            writeConfigInt(writer, "tcp_local_port", tcpLocalPort);
            writeConfigInt(writer, "udp_mode", udpMode);
            writeConfigInt(writer, "enable_port_scan", enablePortScan);
            writeConfigInt(writer, "enable_port_testing", enablePortTesting);
            writeConfigInt(writer, "compression_mode", compressionMode);
            writeConfigInt(writer, "udp_mode1_maxt", udpMode1MaxT);
            writeConfigInt(writer, "udp_mode1_maxr", udpMode1MaxR);
            writeConfigInt(writer, "enable_ssl", enableSsl);
            writeConfigInt(writer, "link_mtu", linkMtu);
            writeConfigInt(writer, "enable_mtu_scan", enableMtuScan);
            writeConfigInt(writer, "verbose_logging", verboseLogging);
            writeConfigInt(writer, "debug_level", debugLevel);
            writeConfigInt(writer, "run_on_startup", runOnStartup);
            writeConfigInt(writer, "connect_on_startup", connectOnStartup);
            writeConfigInt(writer, "show_popup_notifications", showPopupNotifications);
            writeConfigInt(writer, "auto_reconnect", autoReconnect);
            writeConfigInt(writer, "set_default_gateway", setDefaultGateway);
            writeConfigInt(writer, "dns_leak_protection", dnsLeakProtection);
            writer.write("\n# Proxy settings\n");
            writeConfigInt(writer, "proxy_enabled", proxyEnabled);
            writeConfigInt(writer, "server_proxy_enabled", serverProxyEnabled);
            writeConfigInt(writer, "proxy_type", proxyType);
            writeConfigString(writer, "proxy_host", proxyHost);
            writeConfigInt(writer, "proxy_port", proxyPort);
            writeConfigString(writer, "proxy_username", proxyUsername);
            writeConfigString(writer, "proxy_password", proxyPassword);
            writer.write("\n# HTTP Header settings\n");
            writeConfigInt(writer, "enable_http_headers", enableHttpHeaders);
            writeConfigString(writer, "http_headers", httpHeaders);
            writeConfigString(writer, "proxy_http_headers", proxyHttpHeaders);
            writer.write("\n# ICMP Protocol settings\n");
            writeConfigInt(writer, "icmp_connection_type", icmpConnectionType);
            writer.write("\n# Android related settings\n");
            writeConfigInt(writer, "run_as_root", runAsRoot);
            writeConfigInt(writer, "use_vpnservice_api", useVpnServiceApi);
            writer.write("\n# Windows related settings\n");
            writeConfigInt(writer, "show_logs", showLogs);
            writeConfigInt(writer, "use_ip_helper", useIpHelper);
            writeConfigInt(writer, "auto_connect_modem", autoConnectModem);
            writeConfigInt(writer, "show_connection_dialog", showConnectionDialog);
            writeConfigInt(writer, "route_delay", routeDelay);
            writeConfigInt(writer, "window_top", windowTop);
            writeConfigInt(writer, "window_left", windowLeft);
            writer.write("\n# IP Exceptions\n");
            writeConfigInt(writer, "enable_ip_exceptions", enableIpExceptions);
            writeConfigString(writer, "ip_exceptions", ipExceptions);
            writer.write("\n# Misc settings\n");
            writeConfigInt(writer, "hide_when_minimized", hideWhenMinimized);
            writeConfigString(writer, "tun_device_name", tunDeviceName);
            writeConfigString(writer, "bin_path", binPath);
            writeConfigString(writer, "files_path", filesPath);
            writeConfigInt(writer, "udp_buffer", udpBuffer);
            writeConfigInt(writer, "tcp_buffer", tcpBuffer);
            writeConfigInt(writer, "icmp_buffer", icmpBuffer);
            writeConfigString(writer, "new_proc_username", newProcUsername);
            writeConfigString(writer, "new_proc_root", newProcRoot);
            writeConfigString(writer, "new_proc_context", newProcContext);
            writer.write("\n# Do not modify the lines below!\n");
            writeConfigString(writer, "username", username);
            writeConfigString(writer, "password", password);
            writeConfigInt(writer, "conn_protocol", connProtocol);
            writeConfigInt(writer, "selected_server", selectedServer);
            writeConfigInt(writer, "working_udp_port", workingUdpPort);
            writer.flush();
            writer.close();
            // Cleared only after flush and close succeed, so a failed write leaves the settings
            // marked unsaved.
            modified = false;
            return true;
        } catch (IOException e) {
            Log.e("Config", "SaveConfig() error", e);
            return false;
        }
    }

    /**
     * Resets all settings to defaults, then overlays configPath + droidvpn.conf; the name is
     * joined with no separator, so configPath must end with one. Returns false on a read error or
     * non-numeric integer value; lines before the failure stay applied and loaded is left
     * unchanged.
     */
    protected static boolean loadConfig(String configPath, String binPath) {
        // Below Jelly Bean the config directory also serves as bin path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            loadDefaults(configPath, configPath);
        } else {
            loadDefaults(configPath, binPath);
        }
        Log.d("Config", "LoadConfig()");
        // With no file the defaults are saved to create it; loaded becomes true only if that save
        // works.
        if (!DeviceUtils.fileExists(configPath + "droidvpn.conf")) {
            if (saveConfig(configPath + "droidvpn.conf")) {
                loaded = true;
                return true;
            }
            return false;
        }
        try {
            FileInputStream fstream = new FileInputStream(new File(configPath + "droidvpn.conf"));
            InputStreamReader iStreamReader = new InputStreamReader(fstream);
            BufferedReader reader = new BufferedReader(iStreamReader);
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    line = line.trim();
                    // A line is used when it is not a # comment and its first = lies past index 3,
                    // so the key part has at least four characters: udp_port = 5000 gives key
                    // udp_port and value 5000, while abc=1 is ignored. Only the first = splits, so
                    // values may contain more = signs.
                    if (!line.startsWith("#") && line.indexOf("=") > 3 && line.indexOf("=") < line.length()) {
                        applyOption(line.substring(0, line.indexOf("=")).trim(), line.substring(line.indexOf("=") + 1).trim());
                        // Loading is not a user change, so modified is cleared after each applied
                        // line.
                        modified = false;
                    }
                } else {
                    // End of file: loaded is set only after every line has been applied.
                    fstream.close();
                    loaded = true;
                    return true;
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("Config", "LoadConfig() file doesnt exist");
            return false;
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Overlays settings from dcfPath onto the current values without resetting defaults, then
     * saves everything as droidvpn.conf under pPath, which must end with a separator. Returns
     * false if the file is absent, unreadable, holds a non-numeric integer value, or the save
     * fails.
     */
    protected static boolean loadDcf(String dcfPath, String pPath) {
        Log.d("Config", "LoadDCF()");
        if (!DeviceUtils.fileExists(dcfPath)) {
            return false;
        }
        try {
            FileInputStream fstream = new FileInputStream(new File(dcfPath));
            InputStreamReader i_stream_reader = new InputStreamReader(fstream);
            BufferedReader reader = new BufferedReader(i_stream_reader);
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                line = line.trim();
                if (!line.startsWith("#") && line.indexOf("=") > 3 && line.indexOf("=") < line.length()) {
                    applyOption(line.substring(0, line.indexOf("=")).trim(), line.substring(line.indexOf("=") + 1).trim());
                    modified = false;
                }
            }
            fstream.close();
            // loaded becomes true only once the merged settings are written.
            if (saveConfig(pPath + "droidvpn.conf")) {
                loaded = true;
                return true;
            }
            return false;
        } catch (FileNotFoundException e) {
            Log.e("Config", "LoadConfig() file doesnt exist");
            return false;
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    /**
     * Gives every setting that saveConfig writes its starting value. These differ in places from
     * applyOption's fallbacks for bad input: route_delay starts at 0 but an out-of-range value
     * becomes 5, and proxy_type starts at 0, which applyOption would turn into 1.
     */
    protected static void loadDefaults(String configPath, String binPath) {
        Log.d("Config", "LoadDefaultConfig()");
        username = "Username";
        password = "password";
        connProtocol = 1;
        udpPort = 0;
        tcpPort = 443;
        udpLocalPort = 0;
        tcpLocalPort = 0;
        runOnStartup = 1;
        udpMode = 2;
        enablePortScan = 1;
        enablePortTesting = 1;
        udpMode1MaxT = 7;
        udpMode1MaxR = 14;
        compressionMode = 1;
        enableSsl = 0;
        connectOnStartup = 0;
        showLogs = 0;
        verboseLogging = 0;
        debugLevel = 0;
        showPopupNotifications = 1;
        autoReconnect = 1;
        setDefaultGateway = 1;
        dnsLeakProtection = 1;
        proxyEnabled = 0;
        serverProxyEnabled = 0;
        proxyType = 0;
        proxyHost = "";
        proxyPort = 8080;
        proxyUsername = "";
        proxyPassword = "";
        enableHttpHeaders = 0;
        httpHeaders = "POST / HTTP/1.1[crlf]Host: www.google.com[crlf]Connection: keep-alive[crlf][crlf]";
        proxyHttpHeaders = "CONNECT [host_port] HTTP/1.1[crlf][crlf]";
        useIpHelper = 1;
        autoConnectModem = 0;
        showConnectionDialog = 1;
        hideWhenMinimized = 0;
        tunDeviceName = "";
        routeDelay = 0;
        icmpConnectionType = 1;
        enableIpExceptions = 0;
        ipExceptions = "";
        useVpnServiceApi = 1;
        runAsRoot = 0;
        windowTop = 0;
        windowLeft = 0;
        workingUdpPort = 0;
        selectedServer = 0;
        linkMtu = 0;
        enableMtuScan = 1;
        udpBuffer = 0;
        tcpBuffer = 0;
        icmpBuffer = 0;
        newProcUsername = "";
        newProcRoot = "";
        newProcContext = "";
        // filesPath takes configPath, the directory holding droidvpn.conf.
        ConfigManager.binPath = binPath;
        ConfigManager.filesPath = configPath;
    }

    public static boolean isModified() {
        return modified;
    }

    /**
     * Stores one setting by case-insensitive key: integer keys go through ValidateIntOption with
     * their range and fallback, text keys through chooseStr. An unknown key stores nothing.
     */
    protected static void applyOption(String option, String value) {
        if (option.equalsIgnoreCase("conn_protocol")) {
            // Values outside 1 to 4 become 0, e.g. 7 gives 0.
            connProtocol = ValidateIntOption(value, 1, 4, 0);
        } else if (option.equalsIgnoreCase("udp_port")) {
            // Port 0, negative ports and ports above DroidConstants.MAX_PORT_NUMBER all fall back
            // to 0.
            udpPort = ValidateIntOption(value, 1, DroidConstants.MAX_PORT_NUMBER, 0);
        } else if (option.equalsIgnoreCase("tcp_port")) {
            tcpPort = ValidateIntOption(value, 1, DroidConstants.MAX_PORT_NUMBER, 0);
        } else if (option.equalsIgnoreCase("udp_local_port")) {
            udpLocalPort = ValidateIntOption(value, 1, DroidConstants.MAX_PORT_NUMBER, 0);
        } else if (option.equalsIgnoreCase("tcp_local_port")) {
            tcpLocalPort = ValidateIntOption(value, 1, DroidConstants.MAX_PORT_NUMBER, 0);
        } else if (option.equalsIgnoreCase("udp_mode")) {
            udpMode = ValidateIntOption(value, 0, 2, 0);
        } else if (option.equalsIgnoreCase("compression_mode")) {
            // With max 1 this is read as a flag: 0 or less gives 0, 1 or more gives 1.
            compressionMode = ValidateIntOption(value, 0, 1, 1);
        } else if (option.equalsIgnoreCase("udp_mode1_maxt")) {
            udpMode1MaxT = ValidateIntOption(value, 1, 255, 1);
        } else if (option.equalsIgnoreCase("udp_mode1_maxr")) {
            udpMode1MaxR = ValidateIntOption(value, 1, 255, 1);
        } else if (option.equalsIgnoreCase("enable_ssl")) {
            // Flag: 1 or more enables, anything lower disables.
            enableSsl = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("link_mtu")) {
            // MTU up to 1450; larger values such as 1500 fall back to 0.
            linkMtu = ValidateIntOption(value, 0, 1450, 0);
        } else if (option.equalsIgnoreCase("enable_mtu_scan")) {
            enableMtuScan = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("verbose_logging")) {
            verboseLogging = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("debug_level")) {
            debugLevel = ValidateIntOption(value, 0, 10, 0);
        } else if (option.equalsIgnoreCase("run_as_root")) {
            runAsRoot = ValidateIntOption(value, 1, 1, 1);
        } else if (option.equalsIgnoreCase("use_vpnservice_api")) {
            useVpnServiceApi = ValidateIntOption(value, 1, 1, 1);
        } else if (option.equalsIgnoreCase("run_on_startup")) {
            runOnStartup = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("connect_on_startup")) {
            connectOnStartup = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("show_popup_notifications")) {
            showPopupNotifications = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("auto_reconnect")) {
            autoReconnect = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("enable_port_scan")) {
            enablePortScan = ValidateIntOption(value, 0, 1, 1);
        } else if (option.equalsIgnoreCase("enable_port_testing")) {
            enablePortTesting = ValidateIntOption(value, 0, 1, 1);
        } else if (option.equalsIgnoreCase("set_default_gateway")) {
            setDefaultGateway = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("dns_leak_protection")) {
            dnsLeakProtection = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("proxy_enabled")) {
            proxyEnabled = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("server_proxy_enabled")) {
            serverProxyEnabled = ValidateIntOption(value, 0, 1, 0);
        } else if (option.equalsIgnoreCase("proxy_type")) {
            // Types 1 to 5; anything else becomes 1.
            proxyType = ValidateIntOption(value, 1, 5, 1);
        } else if (option.equalsIgnoreCase("proxy_port")) {
            proxyPort = ValidateIntOption(value, 1, DroidConstants.MAX_PORT_NUMBER, 8080);
        } else if (option.equalsIgnoreCase("enable_http_headers")) {
            enableHttpHeaders = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("icmp_connection_type")) {
            icmpConnectionType = ValidateIntOption(value, 0, 1, 1);
        } else if (option.equalsIgnoreCase("show_logs")) {
            showLogs = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("use_ip_helper")) {
            useIpHelper = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("auto_connect_modem")) {
            autoConnectModem = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("show_connection_dialog")) {
            showConnectionDialog = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("route_delay")) {
            // Out-of-range delays fall back to 5, e.g. 11 gives 5.
            routeDelay = ValidateIntOption(value, 0, 10, 5);
        } else if (option.equalsIgnoreCase("enable_ip_exceptions")) {
            enableIpExceptions = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("hide_when_minimized")) {
            hideWhenMinimized = ValidateIntOption(value, 1, 1, 0);
        } else if (option.equalsIgnoreCase("udp_buffer")) {
            udpBuffer = ValidateIntOption(value, 0, 16000000, 0);
        } else if (option.equalsIgnoreCase("tcp_buffer")) {
            tcpBuffer = ValidateIntOption(value, 0, 16000000, 0);
        } else if (option.equalsIgnoreCase("icmp_buffer")) {
            icmpBuffer = ValidateIntOption(value, 0, 16000000, 0);
        } else if (option.equalsIgnoreCase("selected_server")) {
            selectedServer = ValidateIntOption(value, 0, 1024, 0);
        } else if (option.equalsIgnoreCase("working_udp_port")) {
            workingUdpPort = ValidateIntOption(value, 1, DroidConstants.MAX_PORT_NUMBER, 0);
        } else if (option.equalsIgnoreCase("proxy_host")) {
            // A host shorter than four characters is ignored and the previous host kept.
            proxyHost = chooseStr(value, proxyHost, 4);
        } else if (option.equalsIgnoreCase("proxy_username")) {
            proxyUsername = chooseStr(value, proxyUsername, 0);
        } else if (option.equalsIgnoreCase("proxy_password")) {
            proxyPassword = chooseStr(value, proxyPassword, 0);
        } else if (option.equalsIgnoreCase("http_headers")) {
            httpHeaders = chooseStr(value, httpHeaders, 0);
        } else if (option.equalsIgnoreCase("proxy_http_headers")) {
            proxyHttpHeaders = chooseStr(value, proxyHttpHeaders, 0);
        } else if (option.equalsIgnoreCase("ip_exceptions")) {
            ipExceptions = chooseStr(value, ipExceptions, 0);
        } else if (option.equalsIgnoreCase("tun_device_name")) {
            tunDeviceName = chooseStr(value, tunDeviceName, 0);
        } else if (option.equalsIgnoreCase("bin_path")) {
            binPath = chooseStr(value, binPath, 0);
        } else if (option.equalsIgnoreCase("files_path")) {
            filesPath = chooseStr(value, filesPath, 0);
        } else if (option.equalsIgnoreCase("tun_ko_path")) {
            tunKoPath = chooseStr(value, tunKoPath, 0);
        } else if (option.equalsIgnoreCase("new_proc_username")) {
            newProcUsername = chooseStr(value, newProcUsername, 0);
        } else if (option.equalsIgnoreCase("new_proc_root")) {
            newProcRoot = chooseStr(value, newProcRoot, 0);
        } else if (option.equalsIgnoreCase("new_proc_context")) {
            newProcContext = chooseStr(value, newProcContext, 0);
        } else if (option.equalsIgnoreCase("username")) {
            username = chooseStr(value, username, 0);
        } else if (option.equalsIgnoreCase("password")) {
            password = chooseStr(value, password, 0);
        }
        // Set on every call, even when the key matched nothing or the value was rejected.
        modified = true;
    }
}
