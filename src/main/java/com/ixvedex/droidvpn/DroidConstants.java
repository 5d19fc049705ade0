/*
 * Holds shared constants as implicit public static final fields of an interface, read as
 * DroidConstants.NAME or by implementing it. They cover UI layout codes, API and network-type
 * numbers, browser links, preference and socket names, shell commands, limits, a default server
 * list, engine and connection-state codes, the loopback address and the widget's component name.
 * Only IP_LOCALHOST_BYTE runs code, through initLocalhostBytes when the interface is initialized.
 */
package com.ixvedex.droidvpn;

import android.content.ComponentName;
import android.os.Build;

// Class with application constants - NO NOT CHANGE!
@SuppressWarnings("deprecation")
public interface DroidConstants {
	// App version data
	public final static boolean DEV_MODE = BuildConfig.DEBUG;
	public final static String update_data = "V1VaRFhnb0JIMHBEWGx0VFdFQkFIazFlWEIxVVJsVk5XM0ZFUVZaV1dsVmRIbDVaUVE";

	// Layout size for 7'+ devices (DEFINE from smallest to biggest)
	public final static int LAYOUT_NORMAL = 1;
	/**
	 * The portrait codes grow with screen size, as the comment above requires; each landscape code
	 * repeats the matching digit, so 1 becomes 11 and 2 becomes 22.
	 */
	public final static int LAYOUT_LARGE = 2;
	// Landscape
	public final static int LAYOUT_NORMAL_LAND = 11;
	public final static int LAYOUT_LARGE_LAND = 22;

	// Local communication port numbers
	public final static int PORT_GUI = 1;

	// Device information
	public final static int DEVICE_VERSION = Build.VERSION.SDK_INT;
	/**
	 * Both values are read from Build.VERSION at interface initialization; SDK_INT is not a
	 * compile-time constant, so callers read this field at run time rather than having a number
	 * inlined.
	 */
	public final static String DEVICE_VERSION_RELEASE = Build.VERSION.RELEASE;
	/**
	 * API levels: 11 is Honeycomb and 14 is Ice Cream Sandwich, the same numbers as
	 * Build.VERSION_CODES.HONEYCOMB and ICE_CREAM_SANDWICH.
	 */
	public final static int DEVICE_HONEYCOMB = 11;
	public final static int DEVICE_ICS = 14;
	/**
	 * These equal TelephonyManager's NETWORK_TYPE_IDEN through NETWORK_TYPE_HSPAP values, 11 to
	 * 15.
	 */
	public final static int NETWORK_TYPE_IDEN = 11;
	public final static int NETWORK_TYPE_EVDO_B = 12;
	public final static int NETWORK_TYPE_LTE = 13;
	public final static int NETWORK_TYPE_EHRPD = 14;
	public final static int NETWORK_TYPE_HSPAP = 15;

	// Links (Opened in browser)
	public final static String SIGNUP_LINK = "http://vpnhost.example/signup.php?from_app=true";
	/**
	 * Both links are opened with ACTION_VIEW from the account screen's register and
	 * forgot-password controls.
	 */
	public final static String FORGOT_PASSWORD_LINK = "http://vpnhost.example/reset-password.php?from_app=true";
	
	// Root specific settings
	public final static String HTC_ID = "htc";
	
	// Main settings
	public final static int MAX_LOG_LINES = 100;
	public final static String DEFAULT_USERNAME = "Username";
	public final static String DEFAULT_PASSWORD = "Password";
	public final static String PREFS_NAME = "DroidVPN_Settings";
	public final static String SOCKNAME = "#DroidVPNEngineSocket";
	public final static String GUISOCKNAME = "#DroidVPNGUISocket";
	/**
	 * The home-screen widget uses this as the Intent action when it routes a button tap to
	 * DroidVPNService.
	 */
	public final static String TAG_WIDGET = "DROIDVPN_WIDGET";
	
	// Process commands
	public final static String SHELL_CMD_PIDOF = "pidof";
	public final static String SHELL_CMD_CHMOD = "chmod";
	/**
	 * kill -9 sends SIGKILL, kill -2 sends SIGINT and kill -1 sends SIGHUP; these three names map
	 * them to hard kill, soft kill and reconnect.
	 */
	public final static String SHELL_CMD_KILL = "kill -9";
	public final static String SHELL_CMD_KILL_SOFT = "kill -2";
	public final static String SHELL_CMD_RECONNECT = "kill -1";

	// Process commands
	public final static String CHMOD_EXE_VALUE = "775";
	    
    // Static paths
    public final static String strDevTunPath = "/dev/tun";
    
    // Error messages
    public final static String ERROR_PREFIX = "Error: ";
    public final static String ERR_ROOT_ACCESS_REQUIRED = "Root access required!";
    
    // Math constants - Buffer size
    public final static int FILE_WRITE_BUFFER_SIZE = 2048;

    // Maximum number of retries for trying to kill the engine
    public final static int MAX_KILL_TRIES = 3;
    /**
     * 65535 is the largest 16-bit TCP or UDP port number.
     */
    public final static int MAX_PORT_NUMBER = 65535;
    
    // Default server hash/list
    public final static String DEFAULT_SERVER_HASH = "8390a97a";
    public final static String DEFAULT_SERVER_LIST = "us203.0.113.1#203.0.113.2#203.0.113.3#203.0.113.4#203.0.113.5#203.0.113.6#203.0.113.7#203.0.113.8#203.0.113.9#203.0.113.10#203.0.113.11#203.0.113.12#203.0.113.13#203.0.113.14#203.0.113.15*Free Server 1&us203.0.113.16#203.0.113.17#203.0.113.18#203.0.113.19#203.0.113.20#203.0.113.21#203.0.113.22#203.0.113.23#203.0.113.24#203.0.113.25*Free Server 2&us203.0.113.26#203.0.113.27#203.0.113.28#203.0.113.29#203.0.113.30#203.0.113.31#203.0.113.32#203.0.113.33#203.0.113.34#203.0.113.35#203.0.113.36#203.0.113.37#203.0.113.38#203.0.113.39#203.0.113.40#203.0.113.41#203.0.113.42#203.0.113.43#203.0.113.44#203.0.113.45*Free Server 3&us203.0.113.46#203.0.113.47#203.0.113.48#203.0.113.49#203.0.113.50#203.0.113.51#203.0.113.52#203.0.113.53#203.0.113.54#203.0.113.55*Free Server 4&us203.0.113.56#203.0.113.57#203.0.113.58#203.0.113.59#203.0.113.60#203.0.113.61#203.0.113.62#203.0.113.63#203.0.113.64#203.0.113.65#203.0.113.66#203.0.113.67#203.0.113.68#203.0.113.69#203.0.113.70*Free Server 5&nl203.0.113.71#203.0.113.72#203.0.113.73#203.0.113.74#203.0.113.75#203.0.113.76#203.0.113.77#203.0.113.78#203.0.113.79#203.0.113.80#203.0.113.81#203.0.113.82#203.0.113.83#203.0.113.84#203.0.113.85#203.0.113.86#203.0.113.87*Free Server 6&us203.0.113.88#203.0.113.89*New York&us203.0.113.90#203.0.113.91#203.0.113.92#203.0.113.93#203.0.113.94*Miami&us203.0.113.95#203.0.113.96#203.0.113.97#203.0.113.98#203.0.113.99*Los Angeles&us203.0.113.100#203.0.113.101*Dallas&ca203.0.113.102#203.0.113.103#203.0.113.104*Montreal&gb203.0.113.105#203.0.113.106#203.0.113.107*London&nl203.0.113.108#203.0.113.109#203.0.113.110#203.0.113.111*Rotterdam (P2P)&nl203.0.113.112#203.0.113.113#203.0.113.114*Amsterdam (P2P)&de203.0.113.115#203.0.113.116#203.0.113.117#203.0.113.118#203.0.113.119*Frankfurt (P2P)&ru203.0.113.120#203.0.113.121*Moscow&nl203.0.113.83*TEST";

    // UI state change constants
	public final static int START_ENGINE = 1;
	/**
	 * Engine actions use 0 for stop, 1 for start and 2 for restart; the connection-state codes
	 * below form a separate set that reuses the values 0 to 3.
	 */
	public final static int STOP_ENGINE = 0;
	public final static int RESTART_ENGINE = 2;
	
    // String / Integer constants
    public final static String EMPTY_STRING = "";
    
    // VPN Connection status
    public final static int _DISCONNECTED = 0;
    public final static int _CONNECTED = 1;
    public final static int _CONNECTING = 2;
    public final static int _DISCONNECTING = 3;
    
    // Loopback ips
    public final static String IP_LOCALHOST = "127.0.0.1";
    /**
     * Filled by a method call because an array cannot be a compile-time constant; this runs once,
     * when the interface is initialized.
     */
    public static final byte[] IP_LOCALHOST_BYTE = initLocalhostBytes();
    public static byte[] initLocalhostBytes() {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) 127;
        bytes[3] = 1;
        return bytes;
    }
    
    // Widget object
    public final static ComponentName THIS_APPWIDGET = new ComponentName("com.ixvedex.droidvpn", "com.ixvedex.droidvpn.DroidVPNWidget");
}
