/*
 * Runs the VPN client as a bound and started Android service. UI clients bind, register a reply
 * Messenger and send text commands, and a "#CONNECT" command starts an EngineTask. That task
 * launches the native engine process through a user or root shell, sends it the connect command
 * over a local socket and then loops reading "#..." signals from it. Those signals drive the
 * shared engineStatus (0 not connected, 1 connecting, 2 connected, 3 disconnecting), the single
 * ongoing notification, the VpnService tunnel, and the log lines pushed to every registered
 * client. onCreate() finishes its setup on a background thread and sets serviceReady only at the
 * end; status broadcasts and auto-connect wait, for a bounded time, for that flag. A connectivity
 * receiver and the actions handed to onStartCommand() feed checkAutoConnect(), which reconnects to
 * the stored lastProtoIp when the saved preferences allow it.
 */
package com.ixvedex.droidvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Most state is static, so status, logs, the engine socket, preference values and the one-shot
 * root and tun checks are shared by every instance in the process and outlive a destroyed and
 * recreated service; only the task, the tunnel, the toast, the config handle and the monitoring
 * flag belong to one instance.
 */
public class DroidVPNService extends Service {
    /**
     * Set by startEngineProcess() to whether the engine was launched through the root shell; there
     * it only picks which failure message is shown when the shell gives no output.
     */
    private boolean rootMode = false;
    /**
     * Derived from the "#ACCOUNT" signal: true when the days or the hours left are above zero,
     * false when both are zero or below.
     */
    private static boolean premiumAccount = false;

    /**
     * The service itself, used as the Context for preference, resource and helper calls, including
     * those made from the inner task and receiver.
     */
    private Context context = this;

    /**
     * Parsed from "#ACCOUNT:<days>:<hours>"; when the signal does not carry exactly two tokens,
     * the previous values stay and still decide premiumAccount.
     */
    private static int daysLeft = 0;
    private static int hoursLeft = 0;

    /**
     * Static, so it survives a recreated service and is only emptied by a "#CONNECT" command;
     * addLog() caps it at DroidConstants.MAX_LOG_LINES entries.
     */
    private static ArrayList<String> logLines = new ArrayList<String>();

    /**
     * Stays empty until onCreate()'s thread sets it, which is why onDestroy() and doInBackground()
     * fill it in themselves when it is still "". Always ends with the path separator, so file
     * names are appended directly.
     */
    private static String filesPath = "";
    /**
     * Folder holding libdroidvpn.so and libbusybox.so: filesPath on API 15 and older, where the
     * binaries are extracted there, otherwise the app's native library folder.
     */
    private static String libraryPath = "";
    /**
     * When true, onCreate()'s thread opens no GUI socket and stops the service.
     */
    private static boolean libraryLoadFailed = false;
    // Updated on background thread
    static int versionCode = 0;
    static String versionName = "";
    /**
     * Set only after root access was granted, so a refused request is asked again on the next
     * connect; onDestroy() clears it so a new service asks again.
     */
    private static boolean rootChecked = false;
    /**
     * Makes the getenforce check run at most once per process, not once per connect.
     */
    private static boolean selinuxChecked = false;
    /**
     * Result of the last root request; also passed to DeviceUtils.isEngineRunning() to check for a
     * running engine.
     */
    private static boolean rootAccess = false;
    /**
     * One-shot flags for the tun device setup and the chown of /dev/tun; they are set before the
     * work is attempted, so a failed attempt is not repeated in this process.
     */
    private static boolean tunChecked = false;
    private static boolean tunOwnershipFixed = false;
    /**
     * Switched by the engine's "#TSERVER!" and "#TSERVER?" signals and handed to startTunnel()
     * when the next "#TUNFD" signal arrives.
     */
    private static boolean tServerReady = false;
    // restored by loadPreferences()
    private static String lastProtoIp;

    /**
     * Mirrors the "shouldWeConnect" preference; startEngine() sets it, while a user "#DISCONNECT"
     * and some account errors in onPostExecute() clear it. checkAutoConnect() connects only when
     * this or alwaysConnect is true.
     */
    private static boolean shouldWeConnect = false;
    private static boolean alwaysConnect = false;

    /**
     * Defaults to true when the preference is unset; when true, startEngine() also persists
     * shouldWeConnect so a restarted service reconnects.
     */
    private static boolean autoReconnect = false;

    /**
     * Both are created lazily by createNotification() and shared by updateForegroundNotification()
     * and postNotification(), which only change title and text before posting.
     */
    private static NotificationManager notificationManager;
    private static NotificationCompat.Builder notificationBuilder;

    /**
     * Guards createNotification() so it builds the channel and builder once, and lets
     * cancelNotification() skip a manager that was never fetched.
     */
    private static AtomicBoolean notificationShown = new AtomicBoolean(false);

    // SocketHandler instance
    private static SocketHandler engineSocket;

    /**
     * At most one session task runs at a time: startEngine() creates a new one only when this is
     * null or not RUNNING, and onPostExecute() sets it back to null.
     */
    private EngineTask engineTask;
    /**
     * Created for each "#TUNFD" signal and closed and released in onPostExecute() when the session
     * ends.
     */
    private Vpnservice tunService;

    /**
     * Set once the background part of onCreate() has finished
     */
    private static AtomicBoolean serviceReady = new AtomicBoolean(false);

    /**
     * The same id is used by startForeground(), notify() and cancel(), so every update replaces
     * one notification instead of adding a new one.
     */
    int notificationId = 77866;
    String channelId = "com.ixvedex.droidvpn.id";
    CharSequence channelName = "DroidVPN Notification";

    private static String lastError = "";
    /**
     * See onPreExecute() for the meaning of 0 to 3; written by the task and the signal loop, read
     * by the receiver, the auto-connect path and the UI.
     */
    private static int engineStatus = 0;
    /**
     * Charset for commands written to the engine socket by encodeUtf8().
     */
    private static Charset utf8Charset = Charset.forName("UTF-8");
    /**
     * Set by onDestroy(), so that onCreate()'s thread registers no receiver after it.
     */
    private boolean monitoringStopped = false;
    /**
     * Holds client messengers for communication between the user interface
     * and this service.
     */
    private static ArrayList<Messenger> clientMessengers = new ArrayList<Messenger>();
    /**
     * Zeroed by onPreExecute() at the start of each engine session.
     */
    static double downloadTotal;
    static double uploadTotal;
    /*
    * Engine configuration stored in file "droidvpn.conf"
    * */
    private ConfigManager engineConfig;
    /*
    * Holds message output
    * */
    private Toast toast;
    /*
    * Shared preference value "connect_only_on"
    * */
    private static String connectOnlyOn;
    /*
    * Holds the last network type that was connected
    * */
    private static int lastNetworkType;
    /**
     * Written only when the SELinux check runs; a later instance keeps false because
     * selinuxChecked is static.
     */
    private boolean selinuxEnforcing;
    /**
     * Version code stored in the preferences; onCreate()'s thread treats a lower value than the
     * running versionCode as an upgrade.
     */
    private static int savedVersionCode = 0;

    /**
     * Binder returned by onBind(); incoming messages run in ClientMessageHandler on the looper of
     * the thread that created it during construction.
     */
    final Messenger clientMessenger = new Messenger(new ClientMessageHandler());

    /**
     * Returns the current session state, 0 to 3; the auto-connect and receiver paths compare
     * against 0 and 2 to decide what to do.
     */
    public static int getEngineStatus() {
        return engineStatus;
    }

    /**
     * Holds the text after "Error: " of the last error line logged; emptied when a connect or
     * reconnect starts and when the engine reports a connection.
     */
    public static String getLastError() {
        return lastError;
    }

    /**
     * Returns the shared list itself, not a copy; addLog() and "#CONNECT" change that same list.
     */
    public static ArrayList<String> getLogLines() {
        synchronized (logLines) {
            return logLines;
        }
    }

    /**
     * Builds the channel (API 26 and above) and the reusable builder on the first call only; later
     * calls return at once. It posts nothing: callers set title and text and then call
     * startForeground() or notify().
     */
    private synchronized void createNotification() {

        // Stop creating a notification, if it's already created
        if (notificationShown.get()) {
            return;
        }

        // The same accent color is used for the channel light and the notification color.
        int ledColor = ContextCompat.getColor(this.context, R.color.colorAccentLight);
        Intent openIntent = new Intent(this, MainGUIActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT, so tapping the notification always opens
        // MainGUIActivity through one reusable pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Android 8.0 and above needs a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created with low importance and no sound or vibration, so status updates posted
            // every few seconds stay silent.
            NotificationChannel androidChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW);
            androidChannel.setDescription(getString(R.string.notification_label));
            androidChannel.enableLights(true);
            androidChannel.setLightColor(ledColor);
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            androidChannel.enableVibration(false);
            androidChannel.setSound(null, null);
            androidChannel.setImportance(NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(androidChannel);
        }

        notificationBuilder = new NotificationCompat.Builder(this.context, channelId);
        // Ongoing with setOnlyAlertOnce(true), so the repeated notify() calls with traffic figures
        // do not alert again.
        notificationBuilder
                .setContentTitle(getText(R.string.notification_label))
                .setSmallIcon(R.drawable.notification_icon)
                .setSound(null)
                .setContentText(getText(R.string.app_name))
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setColor(ledColor);

        // Before API 26 the priority, not the channel, decides how prominent the notification is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Jelly Bean and above
            notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and above
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        }

        // Notification creation finished, let's update the boolean variable
        notificationShown.set(true);
    }

    public static boolean isPremium() {
        return premiumAccount;
    }

    /**
     * Loads the preference values used by the service.
     */
    private void loadPreferences() {
        // Runs on onCreate()'s thread and on a "#RELOADCONFIG" start action. connect_only_on "1"
        // limits auto-connect to WiFi, "2" to mobile data, and the default "0" or any other value
        // allows any network.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        savedVersionCode = preferences.getInt("versionCode", 0);
        shouldWeConnect = preferences.getBoolean("shouldWeConnect", false);
        alwaysConnect = preferences.getBoolean("bool_always_connect", false);
        connectOnlyOn = preferences.getString("connect_only_on", "0");
        // The saved protocol and server string from the last "#CONNECT" or "#RECONNECT"; empty
        // means there is nothing to reconnect to.
        lastProtoIp = preferences.getString("Last_ProtoIP", "");
        autoReconnect = preferences.getBoolean("bool_auto_reconnect", true);
    }

    /**
     * Replaces engineSocket with a new socket bound to DroidConstants.GUISOCKNAME. If construction
     * throws, engineSocket keeps its previous value and false is returned.
     */
    private boolean openGuiSocket() {
        try {
            Log.i("DroidVPNService", "Creating Client GUI Local Socket");
            engineSocket = new SocketHandler(DroidConstants.GUISOCKNAME);
            return true;
        } catch (Exception e) {
            Log.e("DroidVPNService", "open_sock()", e);
            return false;
        }
    }

    /**
     * Sends message what=5 with arg1=engineStatus to every registered client. Before serviceReady
     * is set, a separate thread polls every 100 ms for at most 50 tries (5 seconds) and then sends
     * anyway, with the status as it is at sending time.
     */
    private void sendStatusToUi() {
        try {
            // serviceReady is only true between the end of onCreate()'s thread and onDestroy().
            if (!serviceReady.get()) {
                // service is not ready so we will send the status right when the service is ready
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            int counter = 0;
                            while (!serviceReady.get()) {
                                // Bounded wait: 50 sleeps of 100 ms, so a service whose setup
                                // never finishes still gets its status sent.
                                if (counter >= 50) {
                                    break;
                                }
                                counter++;
                                // Waiting here until service is ready
                                Thread.sleep(100);
                            }
                            // Broadcast to all clients the new engine status
                            for (int i = clientMessengers.size() - 1; i >= 0; i--) {
                                try {
                                    // Clients are walked from the end so that removing a dead
                                    // messenger does not shift the ones not yet visited.
                                    clientMessengers.get(i).send(Message.obtain(null, 5, engineStatus, 0));
                                } catch (RemoteException e) {
                                    // messenger is dead
                                    clientMessengers.remove(i);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }.start();
                // this is a fire and forget thread
            } else {
                // Broadcast to all clients the new engine status
                for (int i = clientMessengers.size() - 1; i >= 0; i--) {
                    // Same broadcast as the delayed path, sent directly from the calling thread.
                    try {
                        clientMessengers.get(i).send(Message.obtain(null, 5, engineStatus, 0));
                    } catch (RemoteException e) {
                        // messenger is dead
                        clientMessengers.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DroidVPNService", "sendStatusToUI()", e);
        }
    }

    /**
     * Does nothing unless the engine is idle (status 0) and a network is connected. A Handler
     * bound to the calling thread's looper is created, and a helper thread waits up to 2 seconds
     * for serviceReady before posting message 1, so the connect decision and startEngine() run
     * back on the calling thread.
     */
    private void checkAutoConnect() {
        // this is called during diff events such as boot completion,
        // device power on etc etc
        if (DroidVPNService.getEngineStatus() == 0 && DeviceUtils.isNetworkConnected(this.getBaseContext())) {
            // Handler(Callback) uses the looper of the thread running checkAutoConnect(): the main
            // thread for onStartCommand() and the receiver.
            final Handler shouldConnectHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        // The status is checked again because another connect may have started
                        // during the wait.
                        if (DroidVPNService.getEngineStatus() == 0 && msg.what == 1) {
                            // Make sure we have a connection profile
                            // Do not start vpn in CONNECT_ONLY_ON Period
                            // by checking connect_only_on preference
                            boolean cont = false;
                            // No auto-connect without a stored username, or while it still holds
                            // the placeholder "Username".
                            if (ConfigManager.username.length() <= 0 || ConfigManager.username.equalsIgnoreCase("Username"))
                                return true;

                            // DeviceUtils.getNetworkType() is read as 1 for WiFi and 0 for mobile
                            // data, the same numbering as the receiver. Example: connect_only_on
                            // "1" on mobile data gives currentNetwork 0, so cont stays false and
                            // nothing starts.
                            int currentNetwork = DeviceUtils.getNetworkType(getApplicationContext());
                            if (connectOnlyOn.contentEquals("1")) {
                                // connect only on wifi connection
                                if (currentNetwork == 1) {
                                    cont = true;
                                }
                            } else if (connectOnlyOn.contentEquals("2")) {
                                // connect only on mobile data connection
                                if (currentNetwork == 0) {
                                    cont = true;
                                }
                            } else {
                                cont = true;
                            }

                            Log.d("DroidVPNService", "shouldWeConnectVPN() connect_only_on = " + connectOnlyOn + " conn_type=" + currentNetwork + " continue=" + cont + " EngineStatus=" + engineStatus + " shouldWeConnect=" + shouldWeConnect + " alwaysConnectVPN=" + alwaysConnect + " Last_ProtoIP=" + DroidVPNService.lastProtoIp);
                            // All four must hold: engine idle, a wish to connect (shouldWeConnect
                            // or alwaysConnect), a saved server string and a network allowed by
                            // connect_only_on; the saved string is then sent as
                            // "#CONNECT:<lastProtoIp>".
                            if (getEngineStatus() == 0 && (shouldWeConnect || alwaysConnect) && DroidVPNService.lastProtoIp != "" && cont) {
                                lastError = "";
                                startEngine("#CONNECT:" + DroidVPNService.lastProtoIp);
                            }

                        }
                    } catch (Exception e) {
                        Log.e("DroidVPNService", "onStart()!", e);
                    }
                    return true;
                }
            });

            // Make sure onCreate() is finalized before attempting to
            // send CONNECT signal!
            // After that send the CONNECT signal through the Handler's message
            new Thread() {
                // Waits at most 20 sleeps of 100 ms (2 seconds); message 1 is posted even if the
                // service is still not ready.
                @Override
                public void run() {
                    try {
                        Log.d("DroidVPNService", "shouldWeConnectVPN() - Making sure onCreate() is finished");
                        int counter = 0;
                        while (!serviceReady.get()) {
                            if (counter >= 20) {
                                break;
                            }
                            counter++;
                            Log.d("DroidVPNService", "shouldWeConnectVPN() - Waiting for DroidVPNService onCreate()...");
                            Thread.sleep(100);
                        }
                        // Message 1 is the only what value the callback acts on.
                        shouldConnectHandler.sendEmptyMessage(1);
                    } catch (Exception ignored) {
                    }
                }
            }.start();
        }

    }

    /**
     * synchronized on the service together with stopMonitoringConnection(), so the flag check and
     * the register cannot interleave with onDestroy()'s unregister.
     */
    private synchronized void startMonitoringConnection() {
        Log.e("DroidVPNService", "startMonitoringConnection");
        // Not after onDestroy(), which would then leave the receiver registered.
        if (monitoringStopped) return;

        // Connectivity changes drive connect, disconnect and reconnect; USER_PRESENT (screen
        // unlocked) triggers another auto-connect attempt.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.intent.action.USER_PRESENT");
        registerReceiver(networkMonitor, filter);
    }

    /**
     * Sets the flag before unregistering, so a start call from onCreate()'s thread that arrives
     * later returns without registering.
     */
    private synchronized void stopMonitoringConnection() {
        try {
            Log.e("DroidVPNService", "stopMonitoringConnection");
            monitoringStopped = true;

            // Throws when the receiver was never registered, which the catch below only logs.
            unregisterReceiver(networkMonitor);
        } catch (Exception e) {
            Log.e("DroidVPNService", "unregisterReceiver failed", e);
        }
    }

    private void cancelNotification() {
        // Do not cancel notification before a notification has been created
        if (notificationShown.get()) {
            // Only the notification with the shared id is removed; the manager exists once a
            // notification has been built.
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Keeps the type in memory for the receiver's change check and in the "NetworkType"
     * preference; errors are only logged.
     */
    private void saveLastNetworkType(int NetworkType) {
        try {
            // Save network type in this variable so that we can compare when network is being updated
            lastNetworkType = NetworkType;
            // Persist the network type in SharedPreferences
            DeviceUtils.saveIntPreference("NetworkType", NetworkType, getBaseContext());
        } catch (Exception e) {
            Log.i("DroidVPNService", "SaveLastNetworkType()", e);
        }
    }

    /**
     * Builds the notification on first use, then binds the service to it as a foreground service.
     * The progress bar is cleared so no earlier progress stays visible.
     */
    private void updateForegroundNotification(CharSequence title, CharSequence text) {
        // We need the notification to be created
        if (!notificationShown.get()) {
            createNotification();
        }

        // Bind this service to the notification as a foreground service
        notificationBuilder
                .setContentTitle(title)
                .setContentText(text)
                .setProgress(0, 0, false);

        // Same id as postNotification(), so later notify() calls update this foreground
        // notification in place.
        startForeground(notificationId, notificationBuilder.build());

    }

    /**
     * Updates the shared notification without changing the foreground state; it is built first if
     * no earlier call did so.
     */
    private void postNotification(CharSequence title, CharSequence text) {
        // We need the notification to be created
        if (!notificationShown.get()) {
            createNotification();
        }

        notificationBuilder
                .setContentTitle(title)
                .setContentText(text)
                .setProgress(0, 0, false);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Keeps a bounded history of user-visible lines. Lines of two characters or fewer other than
     * ".", and any line starting with "#", are dropped: "ok" and "#STAT" are skipped, "." is kept.
     * broadcastLog() still sends dropped lines to clients.
     */
    private void addLog(String message) {
        // "." is let through on purpose, while other one- and two-character messages count as
        // pings.
        if ((message.length() <= 2 && !message.contentEquals(".")) || message.startsWith("#")) {
            // DONT ADD PINGS
            return;
        }

        // Same lock as getLogLines(), so capping and adding happen together.
        synchronized (logLines) {
            // limit or log buffer to conserve memory
            if (logLines.size() >= DroidConstants.MAX_LOG_LINES) {
                // Drops the oldest line, keeping the list at MAX_LOG_LINES entries.
                logLines.remove(0);
            }
            logLines.add(message);
        }

        // Remember the last error without the "Error: " prefix
        if (message.startsWith("Error")) {
            // Skips the 7 characters of "Error: ". Example: "Error: Incorrect Username" stores
            // "Incorrect Username", which onPostExecute() later shows and matches.
            lastError = message.substring(7);
        }

    }

    /**
     * Tries to load one kernel module with insmod through the root shell, prefixed by the SU
     * argument (callers pass the busybox path). Returns true when the load succeeds or the error
     * says "File exists", false when the file is missing, outside system and app folders, or fails
     * to load.
     */
    private boolean loadTunModule(String SU, String ModuleName) {
        try {
            // Shared storage is writable by other apps, so no module is loaded from there.
            if (DeviceUtils.fileExists(ModuleName) && DeviceUtils.isSystemOrAppFile(ModuleName, this)) {
                // A fresh RootShell per attempt; its rootShell runs the command as root.
                RootShell shell = new RootShell();
                Log.i("DroidVPNService", "LoadingModule...");

                RootShell.ShellResult result = shell.rootShell.run(SU + " insmod " + ModuleName);
                // A successful insmod and an already loaded module both count as a usable tun
                // driver.
                if (result.isSuccess()) {
                    Log.i("DroidVPNService", "Tun module loaded");
                    return true;
                } else if (result.error != null && result.error.contains("File exists")) {
                    // Tun is already loaded
                    Log.i("DroidVPNService", "Tun module is already loaded");
                    return true;
                } else if (result.error != null) {
                    Log.e("DroidVPNService", "LoadTunModule: " + result.error);
                }
            }

        } catch (Exception e) {
            Log.e("DroidVPNService", "LoadModule()", e);
        }
        // We failed to load the module!
        return false;
    }

    /**
     * Clients bind here and then send what=1 with their replyTo Messenger to receive status and
     * log messages.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("DroidVPNService", "onBind()");
        // All client traffic goes through this one Messenger and its ClientMessageHandler.
        return clientMessenger.getBinder();
    }

    /**
     * Goes foreground at once with a loading text, records version info and first-start log lines,
     * then moves library loading, config, socket, preference and binary setup to a thread. That
     * thread registers the network receiver, sets serviceReady and switches the notification to
     * "ready", in that order.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("DroidVPNService", "onCreate() Starting service...");

        // Foreground before any slow work; the text is replaced by the ready message at the end of
        // the background setup.
        updateForegroundNotification(this.getText(R.string.notification_label), this.getText(R.string.loading_vpnservice));

        // Get application VersionCode_VersionName
        try {
            // On NameNotFoundException the version stays 0 and "", so the upgrade check below
            // finds no newer version.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("DroidVPNService", "DroidVPN VersionCode()", e);
        }
        // show additional details when logs are empty (first startup)
        if (DroidVPNService.logLines.size() == 0) {
            // Add More Details
            addLog(getText(R.string.droidvpn_version).toString() + ": " + versionName + "(" + versionCode + ")");
            // Only runs when logLines is empty: on the first creation in a process or after a
            // "#CONNECT" cleared it.
            addLog(getText(R.string.device_version) + ": " + BuildInfo.release + "(" + BuildInfo.sdkInt + ")");
            addLog("Device ABI: " + DeviceUtils.getDeviceAbi());
            addLog(getText(R.string.tap_start_button).toString());
        }


        // One Toast is reused for every message shown by DeviceUtils.showToast(), so a new text
        // replaces the old one.
        toast = Toast.makeText(DroidVPNService.this, "", Toast.LENGTH_LONG);

        // Once service is created, Init Socket in a new thread
        // so that it won't block the UI

        try {
            // Work that must not block the main thread; serviceReady tells the rest of the class
            // when it has finished.
            new Thread() {
                public void run() {
                    try {
                        // Load the native handler library
                        Log.v("DroidVPNService", "Loading droidvpn_handler module...");
                        // On failure the flag below makes the thread skip the socket and stop the
                        // service, but the setup still continues to its end.
                        System.loadLibrary("droidvpn_handler");
                    } catch (UnsatisfiedLinkError e) {
                        libraryLoadFailed = true;
                        Log.e("DroidVPNService", "Unsatisfied Link error: " + e.toString());
                        DeviceUtils.showToast("Error: Failed to load DroidVPN module!", toast);
                    }
                    // Full path where binaries are stored!
                    filesPath = getFilesDir().getAbsolutePath() + File.separator;

                    // libraryPath is the executable dir
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        // API 15 and older use the binaries extracted into filesPath below; newer
                        // versions run them from the installed native library folder.
                        libraryPath = filesPath;
                    } else {
                        // nativeLibraryDir is where the installer places the app's .so files.
                        libraryPath = getApplicationInfo().nativeLibraryDir + File.separator;
                    }

                    // Load the engine configuration
                    engineConfig = ConfigManager.getInstance();

                    // The config is loaded once per process; loadConfig() writes a default file
                    // when none exists, and a failure here is only logged.
                    if (!ConfigManager.isLoaded()) {
                        // Config file doesn't exist, so create one using default values
                        if (!ConfigManager.loadConfig(filesPath, libraryPath)) {
                            // There was an error on trying to write the config file!
                            Log.e("DroidVPNService", "Cannot load config file!");
                        }
                    }
                    // Create GUI socket so that android can communicate with native code!
                    try {
                        // The GUI socket needs the native library, so it is only opened after a
                        // successful load.
                        if (!libraryLoadFailed) {
                            openGuiSocket();
                        } else {
                            Log.e("DroidVPNService", "Cannot create GUI Socket since the library was not loaded!");
                            DeviceUtils.showToast("Error: Please reinstall this app!", toast);
                            // Stops the service after the reinstall message; the rest of this
                            // thread still runs.
                            stopSelf();
                        }
                    } catch (Exception e) {
                        Log.e("DroidVPNService", "Failed to open GUI socket: ", e);
                    }

                    try {

                        // Load shared_preference variables
                        loadPreferences();

                        // Execute on app upgrade
                        if (savedVersionCode < versionCode) {

                            // Save new VersionCode so we won't do update routines in the future
                            DeviceUtils.saveIntPreference("versionCode", versionCode, context);
                            // Example: a saved versionCode of 0 (first install) and a running
                            // versionCode above 0 counts as an upgrade, the new value is stored,
                            // and on API 15 and older the old binaries are deleted so the block
                            // below extracts them again.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                // Remove old binaries so they are extracted again
                                DeviceUtils.removeFile(filesPath + "libdroidvpn.so");
                                // Only libdroidvpn.so and libbusybox.so are removed and
                                // re-extracted.
                                DeviceUtils.removeFile(filesPath + "libbusybox.so");
                            }
                        }

                        Log.d("DroidVPNService", "Device ABI: " + DeviceUtils.getDeviceAbi());

                        // The list of supported ABIs picks which build of each binary is
                        // extracted.
                        String deviceABIs = DeviceUtils.getSupportedAbis();

                        // Only extract binaries on versions older than Jelly Bean
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            // Extracted only when missing, so an upgrade relies on the deletion
                            // above to refresh them.
                            if (!DeviceUtils.fileExists(filesPath + "libbusybox.so")) {
                                DeviceUtils.extractBinary("libbusybox.so", deviceABIs, filesPath, context);
                            }
                            // The engine binary is handled the same way as busybox.
                            if (!DeviceUtils.fileExists(filesPath + "libdroidvpn.so")) {
                                DeviceUtils.extractBinary("libdroidvpn.so", deviceABIs, filesPath, context);
                            }
                        }

                    } catch (Exception evt) {
                        Log.e("DroidVPNService", "onCreate() update/install error", evt);
                    }

                    Log.d("DroidVPNService", "Exiting onCreate() Thread()");
                    // The receiver is registered just before serviceReady turns true, unless
                    // onDestroy() already ran.
                    startMonitoringConnection();
                    // Releases the waiting threads in sendStatusToUi() and checkAutoConnect(); set
                    // after the receiver is registered, so a ready service is already watching the
                    // network.
                    serviceReady.set(true);
                    // Replaces the loading text shown since the start of onCreate().
                    postNotification(getText(R.string.notification_label), getText(R.string.vpn_ready_to_connect));
                }
            }.start();
        } catch (Exception e) {
            Log.e("DroidVPNService", "onCreate()", e);
        }

    }

    /**
     * Saves changed config, stops monitoring, leaves the foreground, removes the notification,
     * clears serviceReady, closes the engine socket and resets rootChecked; each step runs inside
     * one try, so an exception skips the remaining steps but still reaches super.onDestroy().
     */
    @Override
    public void onDestroy() {


        try {

            // Save any additional config changes made
            if (ConfigManager.isModified()) {
                // Covers a service destroyed before onCreate()'s thread set filesPath.
                if (filesPath == "") {
                    filesPath = getFilesDir().getAbsolutePath() + File.separator;
                }
                // The config must reach disk here, because the static ConfigManager state may not
                // survive the process.
                ConfigManager.saveConfig(filesPath + "droidvpn.conf");
            }

            // Also when onCreate()'s thread has not registered the receiver yet: it then never
            // does, and the failed unregister is only logged.
            stopMonitoringConnection();
            // true also removes the foreground notification; cancelNotification() then clears the
            // same id if it was re-posted with notify().
            stopForeground(true);
            cancelNotification();
            // Threads started after this wait for a new onCreate() to set it again.
            serviceReady.set(false);
            // engineSocket becomes null, so disconnectEngine() and reconnectEngine() then write
            // nothing.
            closeGuiSocket();
            // Forces a fresh root request once the service is created again.
            rootChecked = false;


            Log.i("DroidVPNService", "DroidVPNService destroyed!");
        } catch (Exception e) {
            Log.e("DroidVPNService", "onDestroy()", e);
        }

        super.onDestroy();
    }

    /**
     * Decides per start action what to do: a null intent (restart after the process was killed),
     * "#BOOT" and "#INIT" try an auto-connect, "#STOP_SERVICE" stops the service only when nothing
     * should connect and the engine is idle, and "#RELOADCONFIG" re-reads the preferences. Unknown
     * actions do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.

        Log.i("DroidVPNService", "onStartCommand() Received start id/flags " + startId + "/" + flags + ": " + intent);

        // The service is being restarted by Android, meaning it was killed.
        // We should restart if user wants to always connect or wants to reconnect automatically
        if (intent == null) {
            // START_STICKY makes the system restart the service with a null intent after killing
            // it.
            Log.i("DroidVPNService", "onStartCommand() Received null intent which means our service was restarted by OS");
            checkAutoConnect();
        } else if (intent.getAction() != null && intent.getAction().contentEquals("#BOOT")) {
            Log.i("DroidVPNService", "onStartCommand() service was started on boot by OS");
            checkAutoConnect();
        } else if (intent.getAction() != null && intent.getAction().contentEquals("#INIT")) {
            Log.i("DroidVPNService", "onStartCommand() service was started by SIGNAL_INIT");
            checkAutoConnect();
        } else if (intent.getAction() != null && intent.getAction().contentEquals("#STOP_SERVICE")) {
            Log.i("DroidVPNService", "onStartCommand() SIGNAL_STOPSERVICE received");
            Log.d("DroidVPNService", "should we call stopSelf() shouldWeConnect=" + shouldWeConnect + " alwaysConnectVPN=" + alwaysConnect + " getEngineStatus()=" + DroidVPNService.getEngineStatus());

            // If service doesn't have to connect, then stop it
            if (!shouldWeConnect && !alwaysConnect && DroidVPNService.getEngineStatus() == 0) {
                Log.d("DroidVPNService", "calling stopSelf() on DroidVPNService");
                // Skipped while a session runs or auto-connect is wanted, so the service stays
                // alive for the network receiver.
                stopSelf();
            }

        } else if (intent.getAction() != null && intent.getAction().contentEquals("#RELOADCONFIG")) {
            // Re-reads the preferences so connect_only_on and the connect flags take effect
            // without recreating the service.
            loadPreferences();
        }

        // Keeps the service running until stopSelf() and asks for a restart after it is killed.
        return START_STICKY;
    }

    /**
     * Forwards a "#RECONNECT:..." command to the engine only while a session task is RUNNING and
     * the socket exists; otherwise the command is dropped. A failed write cancels the task with
     * interruption, so onCancelled() resets the session.
     */
    private void reconnectEngine(String message) {
        try {
            // Forward the reconnect command to the running engine
            if (engineSocket != null && engineTask != null && engineTask.getStatus() == AsyncTask.Status.RUNNING) {
                // DroidConstants.SOCKNAME is the engine's address; engineSocket is this side's GUI
                // socket.
                engineSocket.write(encodeUtf8(message), DroidConstants.SOCKNAME);
            }

        } catch (Exception e) {
            Log.e("DroidVPNService", "Exception on ReconnectEngine", e);
            engineTask.cancel(true);
        }
    }

    /**
     * Decodes the bytes between the buffer's position and limit. Bytes above 127 are malformed in
     * ASCII and are dropped because of IGNORE, so stray non-ASCII bytes never stop a signal from
     * being read.
     */
    private static String decodeAscii(ByteBuffer in) throws CharacterCodingException {
        Charset ascii = Charset.forName("ASCII");
        CharsetDecoder decoder = ascii.newDecoder();
        decoder.onMalformedInput(CodingErrorAction.IGNORE);

        // decode() consumes the buffer, which the read loops clear again before the next read.
        return decoder.decode(in).toString();
    }

    /**
     * Asks the engine to drop the remote connection; the resulting status comes back as
     * "#DISCONNECT" and "#EXIT" signals. Nothing is sent without a socket, and write errors are
     * ignored.
     */
    public static void disconnectEngine() {
        try {
            // Send a signal to engine indicating we want to disconnect from remote host
            if (engineSocket != null) {
                // The command is encoded fresh into a direct buffer for each write.
                engineSocket.write(encodeUtf8("#DISCONNECT"), DroidConstants.SOCKNAME);
            }
        } catch (Exception e) {
            // nothing important
        }
    }

    /**
     * Encodes a command into a direct buffer ready for a socket write, throwing on unmappable or
     * malformed input such as an unpaired surrogate.
     */
    private static ByteBuffer encodeUtf8(String str) throws CharacterCodingException {
        CharsetEncoder encoder = utf8Charset.newEncoder();
        // Sized for the worst case: UTF-8 encoders report 3 bytes per char, so "#STAT" (5 chars)
        // gets 5 × 3 + 1 = 16 bytes; the extra byte is never filled by the encoder.
        ByteBuffer out = ByteBuffer.allocateDirect((int) (str.length() * encoder.maxBytesPerChar()) + 1);
        CharBuffer in = CharBuffer.wrap(str);

        // endOfInput=true tells the encoder no more chars follow; overflow cannot happen with the
        // size above.
        CoderResult cr = encoder.encode(in, out, true);
        if (!cr.isUnderflow()) {
            cr.throwException();
        }
        // Flushes any state the encoder still holds after the last character.
        cr = encoder.flush(out);
        if (!cr.isUnderflow()) {
            cr.throwException();
        }

        // Turns the written bytes into the readable range: position 0, limit at the encoded
        // length.
        out.flip();

        return out;
    }

    /**
     * With root available, deletes the ip rules that look up the "wifi" and "gprs" tables through
     * the given busybox binary, then logs the output of "su whoami". Each command's result is
     * ignored, and exceptions are only logged.
     */
    public static void updateHtcRoutes(String busybox) {
        try {

            // Requires root access
            if (DeviceUtils.isRootAvailable()) {

                // Update htc routes
                Log.i("DroidVPNService", "Updating HTC Routes...");

                // "ru" and "rule" are the same ip subcommand, so both spellings of the deletion
                // are run for each table.
                DeviceUtils.runShellCommand(busybox + " ip ru del table wifi", true);
                DeviceUtils.runShellCommand(busybox + " ip ru del table gprs", true);
                DeviceUtils.runShellCommand(busybox + " ip rule del from all lookup wifi", true);
                DeviceUtils.runShellCommand(busybox + " ip rule del from all lookup gprs", true);

                Log.i("DroidVPNService", "TESTXX" + DeviceUtils.readCommandOutput(new String[]{"su", "whoami"}));
            }
        } catch (Exception e) {
            Log.e("DroidVPNService", "updateHTCRoutes", e);
        }
    }

    /**
     * Registered by startMonitoringConnection() and removed in onDestroy(); runs on the main
     * thread and calls the connect, disconnect and reconnect paths of the service.
     */
    private BroadcastReceiver networkMonitor = new BroadcastReceiver() {

        private String tag = "DroidVPNMonitor";

        // Only network types 0 (mobile) and 1 (WiFi) are acted on; -1 and any other type are
        // ignored.
        @Override
        public void onReceive(final Context context, Intent intent) {

            // Check if we received a network monitor intent
            if (intent != null) {

                String action = intent.getAction();


                // Matched case-insensitively against the two actions registered in
                // startMonitoringConnection().
                if (action != null && action.equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")) {

                    // EXTRA_NO_CONNECTIVITY is true when no network at all is left, so its inverse
                    // gives availability.
                    boolean isNetworkAvailable = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                    // Read from the current network state, not from the intent, which can describe
                    // a network other than the active one.
                    int netType = DeviceUtils.getNetworkType(context);
                    /*
                    * Whether the connect_only_on preference allows connecting on this network
                    * */
                    boolean autoConnectEnabled = false;


                    Log.d(tag, "Network updated: " + netType);
                    Log.d(tag, "NetworkAvailable: " + isNetworkAvailable);

                    // Do nothing if network type is unknown
                    if (netType != -1) {
                        // Available and disconnected events are handled differently: only the
                        // first may start or reconnect the VPN.
                        if (isNetworkAvailable) {
                            // WE ARE CONNECTED, CHECK IF WE WANT TO CONNECT VPN IF WE ARE NOT

                            if (netType == 0 || netType == 1) {

                                // Same connect_only_on mapping as in checkAutoConnect().
                                if (connectOnlyOn.contentEquals("1")) {
                                    // connect only on wifi connection
                                    if (netType == 1) {
                                        autoConnectEnabled = true;
                                    }

                                } else if (connectOnlyOn.contentEquals("2")) {
                                    //  connect only on mobile data connection
                                    if (netType == 0) {
                                        autoConnectEnabled = true;
                                    }

                                } else {
                                    autoConnectEnabled = true;
                                }


                                // A running session (status 2) on a network excluded by
                                // connect_only_on is disconnected; no auto-connect follows because
                                // autoConnectEnabled is false there.
                                if (netType == 0) {
                                    Log.d(tag, "MOBILE NETWORK IS CONNECTED");
                                    // Example: connect_only_on "1" (WiFi only) while connected
                                    // over mobile data disconnects the VPN.
                                    if (connectOnlyOn.contentEquals("1") && getEngineStatus() == 2) {
                                        // connect on wifi only but we are on mobile data:
                                        // disconnect the VPN connection
                                        disconnectEngine();
                                    }
                                } else if (netType == 1) {
                                    Log.d(tag, "WIFI NETWORK IS CONNECTED");
                                    // The mirror case: connect_only_on "2" (mobile only) while
                                    // connected over WiFi.
                                    if (connectOnlyOn.contentEquals("2") && getEngineStatus() == 2) {
                                        // connect on mobile only but we are on wifi:
                                        // disconnect the VPN connection
                                        disconnectEngine();
                                    }
                                }
                                Log.d(tag, "EngineStatus=" + getEngineStatus() + " shouldWeConnect=" + shouldWeConnect + " Last_ProtoIP=" + DroidVPNService.lastProtoIp + " LastNetworkType=" + lastNetworkType + " NewNetworkType=" + netType);

                                // Example: connected over WiFi (lastNetworkType 1) and the phone
                                // moves to mobile data (0) with connect_only_on "0": status is 2,
                                // the type changed and a server is stored, so
                                // "#RECONNECT:<lastProtoIp>" is sent to the engine.
                                if (getEngineStatus() == 0 && autoConnectEnabled) {

                                    // VPN is not connected--try to connect it.
                                    checkAutoConnect();

                                } else if (getEngineStatus() == 2 && autoConnectEnabled && lastNetworkType != netType && DroidVPNService.lastProtoIp != "") {

                                    // VPN is connected, but network type has changed
                                    // VPN should also reconnect
                                    lastError = "";
                                    // Goes straight to the engine without changing lastProtoIp or
                                    // the saved preference.
                                    reconnectEngine("#RECONNECT:" + DroidVPNService.lastProtoIp);

                                }
                                // Stored after the decision, so the next event compares against
                                // this network.
                                saveLastNetworkType(netType);
                            }

                        } else {
                            // WE ARE DISCONNECTED, CHECK IF VPN IS CONNECTED THEN DISCONNECT IT.
                            if (netType == 0 || netType == 1) {


                                // Only logged; the decision below does not depend on which type
                                // was lost.
                                if (netType == 0) {
                                    Log.d(tag, "MOBILE NETWORK IS DISCONNECTED");
                                } else if (netType == 1) {
                                    Log.d(tag, "WIFI NETWORK IS DISCONNECTED");
                                }

                                // Any state other than idle (connecting, connected or
                                // disconnecting) is told to disconnect when connectivity is lost.
                                if (DroidVPNService.getEngineStatus() != 0) {
                                    // disconnect the VPN connection
                                    DroidVPNService.disconnectEngine();
                                }
                            }
                        }
                    }

                } else if (action != null && action.equalsIgnoreCase("android.intent.action.USER_PRESENT")) {

                    Log.d(tag, "Phone was activated by user - ACTION_USER_PRESENT");

                    // Unlocking the phone gives another chance to reconnect; checkAutoConnect()
                    // still applies all its own conditions.
                    checkAutoConnect();

                }

            }

        }

    };

    /**
     * One engine session: onPreExecute() sets status 1, doInBackground() prepares root, tun and
     * engine, sends the connect command and blocks in listenForEngineSignals(), and
     * onPostExecute() or onCancelled() resets status, locks and tunnel. A new instance is made for
     * every session.
     */
    class EngineTask extends AsyncTask<String, String, Void> {

        /**
         * Acquired in doInBackground() when the preferences ask for them and released in
         * onPostExecute() when the session ends.
         */
        private PowerManager.WakeLock wakeLock = null;
        private WifiManager.WifiLock wifiLock = null;
        /**
         * Text published by startEngineProcess() before it launches the engine, set from the
         * network type.
         */
        private String statusText = "";
        /**
         * Read from the preferences at the start of each session; used when "#VPNCONNECTED" and
         * "#TUNFD" arrive.
         */
        boolean fixHtcRoutes, bypassLan;

        /**
         * Listens on the GUI socket for status report from native code
         */
        private void listenForEngineSignals() {
            // Reads one signal at a time from the engine into the buffer, with any file descriptor
            // passed alongside ending up in socketFd.
            int n = 0;
            // One 4096-byte direct buffer is reused for every read in this session.
            final ByteBuffer message = ByteBuffer.allocateDirect(4096);
            String str;
            // Counts consecutive read timeouts, reset whenever a signal is received
            int timeouts = 0;

            try {
                // Leaves through a return: on "#EXIT", on a socket error, on a read exception, or
                // on timeout. After a signal timeouts ends the round at 1, so the 15th following
                // round without a signal hits the check at 15 and returns; from a fresh start it
                // takes 16 rounds.
                while (timeouts <= 15) {

                    try {
                        // A new holder per read, so a descriptor from one signal is never mixed
                        // with the next.
                        FileDescriptorHolder socketFd = new FileDescriptorHolder();
                        // clear() then limit(0) leaves the buffer empty; decodeAscii() later
                        // decodes from its position to the limit the read leaves.
                        message.clear();
                        message.limit(0);
                        n = engineSocket.read(message, socketFd);
                        // A zero-length read counts toward the timeout limit like a
                        // SocketTimeoutException.
                        if (n == 0) {
                            Log.e("DroidVPNService", "listenForEngineSignals() socket read() timeout!");
                        } else if (n > -1) {

                            // Every signal is plain ASCII text beginning with "#" followed by a
                            // name and optional ":"-separated values.
                            str = decodeAscii(message);

                            // "#TUNFD" brings the engine's own socket descriptor to protect and
                            // the tunnel settings; it is handled only on API 14 and above, the
                            // versions with VpnService.
                            if (str.startsWith("#TUNFD") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                                // Descriptor numbers are only logged in debuggable builds.
                                if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                                    Log.d("DroidVPNService", "Received socketfd to protect: " + socketFd.get());
                                }

                                // Check whether the VPN Service is prepared
                                Intent vpnServiceIntent = VpnService.prepare(context);
                                // prepare() returns null once the user has allowed this app to
                                // create a VPN; otherwise only a warning is logged and the start
                                // is still attempted.
                                if (vpnServiceIntent == null) {
                                    Log.d("DroidVPNService", "VPN Service is ready...");
                                } else {
                                    publishProgress(new String[]{"WARNING: VPN Service is NOT yet ready..."});
                                }

                                try {

                                    // substring(7) skips "#TUNFD" and the separator after it, and
                                    // split("[:]+") treats runs of colons as one. Example:
                                    // "#TUNFD:a:b:c:d" gives ["a","b","c","d"]; fewer than four
                                    // fields throws and reaches the generic catch below.
                                    String tunInfo = str.substring(7).trim();
                                    String TAGS[] = tunInfo.split("[:]+");

                                    // A new tunnel object each time; onPostExecute() closes the
                                    // last one.
                                    tunService = new Vpnservice();
                                    // The engine's socket descriptor arrived with the "#TUNFD"
                                    // signal in socketFd. Protection is tried before the tunnel starts.
                                    // A failure is only reported as a warning, and the tunnel is
                                    // still started.
                                    boolean isProtected = tunService.protectSocket(socketFd.get());

                                    if (!isProtected) {
                                        publishProgress(new String[]{"Warning: Failed to protect VPN socket!"});
                                        Log.e("DroidVPNService", "Error: Failed to protect VPN socket!");
                                    }

                                    // This side's copy of the engine's descriptor is closed once
                                    // protection has been tried.
                                    socketFd.close();

                                    // The four fields go to startTunnel() in order together with
                                    // tServerReady and bypassLan; a returned 0 means no tunnel was
                                    // established.
                                    int tunDescriptor = tunService.startTunnel(TAGS[0], TAGS[1], TAGS[2], TAGS[3], context, tServerReady, bypassLan);
                                    if (tunDescriptor == 0) {
                                        // The engine still gets "#TUNFD", but without a
                                        // descriptor, so it learns that no tunnel is coming.
                                        engineSocket.write(encodeUtf8("#TUNFD"), DroidConstants.SOCKNAME);
                                        publishProgress(new String[]{"Error: Failed to establish VPNService"});
                                        Log.e("DroidVPNService", "Failed to establish vpn service");
                                    } else {
                                        // Pass the tun file descriptor to the engine
                                        Log.d("DroidVPNService", "Sending SIGNAL_TUNFD to engine...");
                                        // tunFd wraps the tunnel descriptor only for the write that
                                        // passes it, and is closed right after.
                                        FileDescriptorHolder tunFd = new FileDescriptorHolder(tunDescriptor);

                                        // The tunnel descriptor travels as ancillary data with the
                                        // "#TUNFD" reply.
                                        engineSocket.write(encodeUtf8("#TUNFD"), tunFd, DroidConstants.SOCKNAME);
                                        tunFd.close();
                                    }
                                } catch (java.lang.IllegalStateException ex) {
                                    // Both an IllegalStateException and a NullPointerException
                                    // from the tunnel start produce a hint for the user and an
                                    // "Error:" line, which also becomes lastError.
                                    publishProgress(new String[]{"Make sure your device supports the VpnService API"});
                                    publishProgress(new String[]{"Error: Cannot enable TUN Socket [IllegalStateException]"});
                                    Log.e("DroidVPNService", "Failed to initialize TUN interface", ex);
                                } catch (java.lang.NullPointerException ex) {
                                    publishProgress(new String[]{"Make sure you confirm that DroidVPN wants to use the VpnService API"});
                                    publishProgress(new String[]{"Error: Failed to initialize TUN Socket [NullPointerException]"});
                                    Log.e("DroidVPNService", "Failed to initialize TUN interface", ex);
                                } catch (Exception e) {
                                    // The helpful hint is added only on API 17 and older before
                                    // the stack trace lines.
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) publishProgress(new String[]{getText(R.string.tun_error_helpful).toString()});
                                    // Show actual error to user
                                    Log.e("DroidVPNService", "Failed to enable TUN Socket", e);
                                    publishProgress(new String[]{"StackTrace: Failed to enable TUN Socket", e.getMessage()});
                                    StringWriter sw = new StringWriter();
                                    e.printStackTrace(new PrintWriter(sw));
                                    publishProgress(new String[]{"StackTrace: ", sw.toString()});
                                    publishProgress(new String[]{"Error: Failed to enable TUN Socket"});
                                }
                            } else {
                                // Status signals which are broadcasted to user
                                if (str.startsWith("#VPNCONNECTED")) {

                                    // A successful connection clears any earlier error so
                                    // onPostExecute() shows no stale toast.
                                    lastError = "";
                                    // We are connected!
                                    Log.d("DroidVPNService", "Received SIGNAL_VPNCONNECTED from engine");

                                    postNotification(getText(R.string.notification_label), getText(R.string.vpn_connected));

                                    // Status 2 enables the "#STAT" handling below and the
                                    // receiver's reconnect path.
                                    engineStatus = 2;
                                    sendStatusToUi();
                                    // Device names containing "htc" (case-insensitive) or the
                                    // "bool_fix_htc_routes" preference trigger the route cleanup,
                                    // which still needs root.
                                    if (DeviceUtils.lowerCase(Build.DISPLAY).contains("htc") || DeviceUtils.lowerCase(Build.BRAND).contains("htc") || DeviceUtils.lowerCase(Build.MODEL).contains("htc") || fixHtcRoutes) {

                                        str = "Fixing HTC Routes...";
                                        publishProgress(new String[]{str});

                                        // Update HTC routes
                                        if (DeviceUtils.isRootAvailable()) {
                                            updateHtcRoutes(libraryPath + "libbusybox.so");
                                        } else {
                                            Log.i("DroidVPNService", "WARN: You need root access to update your routing table!");
                                        }
                                    }
                                } else if (str.startsWith("#DISCONNECT")) {

                                    Log.d("DroidVPNService", "Received SIGNAL_DISCONNECT from engine");

                                    postNotification(getText(R.string.notification_label), getText(R.string.disconnecting_vpn));
                                    // Status 3 until the engine sends "#EXIT" and onPostExecute()
                                    // sets 0.
                                    engineStatus = 3;
                                    sendStatusToUi();
                                } else if (str.startsWith("#EXIT")) {
                                    Log.d("DroidVPNService", "Received SIGNAL_EXIT from engine");
                                    // Ends the loop normally; doInBackground() returns and
                                    // onPostExecute() resets the session.
                                    return;
                                } else if (str.startsWith("#RECONNECT")) {

                                    Log.d("DroidVPNService", "Received SIGNAL_RECONNECT from engine");

                                    postNotification(getText(R.string.notification_label), getText(R.string.reconnecting_vpn));
                                    // Back to status 1 while the engine reconnects;
                                    // "#VPNCONNECTED" sets 2 again.
                                    engineStatus = 1;
                                    sendStatusToUi();
                                } else if (str.startsWith("#STAT")) {

                                    // Traffic figures are shown only while connected. substring(6)
                                    // skips "#STAT:". Example: "#STAT:1024:2048" gives tokens
                                    // "1024" and "2048", formatted by DeviceUtils.formatBytes()
                                    // into the down and up arrows of the notification.
                                    if (engineStatus == 2) {
                                        StringTokenizer tokens = new StringTokenizer(str.substring(6).trim(), ":");
                                        if (tokens.countTokens() == 2) {
                                            String download = "\u2193 " + DeviceUtils.formatBytes(Double.parseDouble(tokens.nextToken()));
                                            String upload = "\u2191 " + DeviceUtils.formatBytes(Double.parseDouble(tokens.nextToken()));

                                            postNotification(getText(R.string.notification_label_connected), download + " - " + upload);
                                        }
                                    }
                                } else if (str.startsWith("#TSERVER!")) {

                                    // Stored for the next startTunnel() call; no other action is
                                    // taken.
                                    tServerReady = true;
                                } else if (str.startsWith("#TSERVER?")) {

                                    tServerReady = false;
                                } else if (str.startsWith("#ACCOUNT")) {

                                    // substring(9) skips "#ACCOUNT:". Example: "#ACCOUNT:0:5" sets
                                    // daysLeft 0 and hoursLeft 5, so the account counts as
                                    // premium; "#ACCOUNT:0:0" makes it free.
                                    StringTokenizer tokens = new StringTokenizer(str.substring(9).trim(), ":");
                                    if (tokens.countTokens() == 2) {

                                        daysLeft = Integer.parseInt(tokens.nextToken());
                                        hoursLeft = Integer.parseInt(tokens.nextToken());
                                    }
                                    if (daysLeft <= 0 && hoursLeft <= 0) {
                                        Log.v("DroidVPNService", "Account type is FREE");
                                        premiumAccount = false;
                                    } else {
                                        premiumAccount = true;
                                        Log.v("DroidVPNService", "Account type is Premium: Days/Hours left = " + daysLeft + "/" + hoursLeft);
                                    }

                                } else if (str.startsWith("#READING")) {

                                    // "#READING" only means the engine is still waiting for its
                                    // server; it counts as a signal and resets the timeout count.
                                    Log.d("DroidVPNService", "Read timeout: Socket is still waiting for data from server...");
                                } else {
                                    // Any other text is a log line for the user; lines starting
                                    // with "Error" also set lastError through addLog().
                                    publishProgress(new String[]{str});
                                }
                            }
                            // Any received signal restarts the count of empty rounds.
                            timeouts = 0;
                        } else {
                            // A negative read means the socket failed; the session ends.
                            Log.e("DroidVPNService", "listenForEngineSignals() socket select() error!");
                            publishProgress(new String[]{"Error: " + getText(R.string.engine_response_select_error).toString()});
                            return;
                        }
                    } catch (SocketTimeoutException ex) {
                        // Ask the engine for its status
                        try {
                            // On a timeout the engine is asked for its status, whose answer also
                            // resets the counter; write errors are ignored.
                            engineSocket.write(encodeUtf8("#STAT"), DroidConstants.SOCKNAME);
                        } catch (Exception ignored) {
                        }
                    } catch (Exception e) {
                        // Any other exception, including a failed parse of a signal's numbers,
                        // ends the session with a read error line.
                        Log.e("DroidVPNService", "listenForEngineSignals() GUI Socket loop read", e);
                        publishProgress(new String[]{"Error: " + getText(R.string.engine_response_read_error).toString()});
                        return;
                    }

                    // Checked before the increment, so this fires when 15 is reached.
                    if (timeouts == 15) {
                        Log.e("DroidVPNService", "GUI Connection timeout");
                        publishProgress(new String[]{"GUI connection timeout"});
                        publishProgress(new String[]{"Error: VPN engine is no longer responding!"});
                        return;
                    }
                    timeouts++;
                }
            } catch (IllegalArgumentException e) {
                // A "Permission denied" message is reported as an SELinux denial when root is
                // available on API 17 and above, otherwise as an unknown denial.
                if (e.getMessage().contentEquals("Permission denied")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && DeviceUtils.isRootAvailable()) {
                        publishProgress(new String[]{"Error: SELinux permission denied"});
                    } else {
                        publishProgress(new String[]{"Error: Unknown Permission denied!"});
                    }
                }
                // The stopped line and stack trace are logged and broadcast for both catch
                // branches.
                broadcastLog("DroidVPN service stopped! - (GUISocket): " + e.getMessage() + " - " + Log.getStackTraceString(e));
                Log.e("DroidVPNService", "Connect_GUI_Socket(1)", e);
            } catch (Exception e) {
                Log.e("DroidVPNService", "Connect_GUI_Socket(2)", e);
                broadcastLog("DroidVPN service stopped! - (GUISocket): " + e.getMessage() + " - " + Log.getStackTraceString(e));
            }
        }

        /**
         * Writes the connect command, then waits for an "#OK" reply: up to 11 read rounds
         * (CON_OK_WAIT 0 to 10), sleeping 100 ms after an empty read and ignoring other signals.
         * Returns false on a write failure, a socket error, a read exception or when round 10
         * passes without "#OK".
         */
        private boolean sendConnectCommand(String message) {
            // Sends the connect command and waits for the #OK signal from the engine
            int n = 0;
            // 2048 bytes is enough for the short "#OK" reply; other replies read here are
            // discarded.
            final ByteBuffer buffer = ByteBuffer.allocateDirect(2048);
            String str;

            Log.i("DroidVPNService", "Connecting to engine GUI Socket...");

            try {
                Log.i("DroidVPNService", "Sending connect command to engine");
                // The first write of a session, so socket permission problems show up here.
                engineSocket.write(encodeUtf8(message), DroidConstants.SOCKNAME);
            } catch (Exception e) {
                // On "Permission denied" the socket is reopened and, if a supolicy binary is
                // present, SELinux rules allowing the app to reach the engine's sockets and files
                // are added as root. The method still returns false, so the user must connect
                // again.
                if (e.getMessage().contentEquals("Permission denied")) {
                    publishProgress(new String[]{"Error: " + getText(R.string.send_command_error_selinux).toString()});

                    // Close and reopen the GUI socket
                    closeGuiSocket();
                    // Open the socket again
                    openGuiSocket();

                    // Patch the SELinux policy if supolicy is available
                    if (DeviceUtils.fileExists("/su/bin/supolicy") || DeviceUtils.fileExists("/system/xbin/supolicy")) {

                        // Each rule is run as a separate command by runCommands() with root;
                        // failures are ignored.
                        String[] policy_patch = new String[]{
                                "supolicy --live \"allow untrusted_app init unix_dgram_socket sendto\"",
                                "supolicy --live \"allow untrusted_app init udp_socket { read write }\"",
                                "supolicy --live \"allow untrusted_app init tcp_socket { read write }\"",
                                "supolicy --live \"allow untrusted_app init rawip_socket { read write }\"",
                                "supolicy --live \"allow init init rawip_socket { create bind node_bind read write }\"",
                                "supolicy --live \"allow untrusted_app kernel dir { search }\"",
                                "supolicy --live \"allow untrusted_app init dir { search }\"",
                                "supolicy --live \"allow untrusted_app kernel file { read open }\"",
                                "supolicy --live \"allow untrusted_app kernel lnk_file { read open }\"",
                                "supolicy --live \"allow untrusted_app app_data_file file { read write open }\""
                        };

                        try {
                            // Always use root with those commands
                            DeviceUtils.runCommands(policy_patch, null, true, false);
                        } catch (Exception unn) {
                        }
                    }
                } else {
                    publishProgress(new String[]{"Send connect signal:" + e.getMessage()});
                    publishProgress(new String[]{"Error: " + getText(R.string.send_command_error).toString()});

                }
                Log.e("DroidVPNService", "Failed to send connect command to engine!", e);
                // Every write failure ends here, so doInBackground() returns and onPostExecute()
                // resets the session.
                return false;
            }

            int CON_OK_WAIT = 0;
            // 11 rounds of reads; a read timeout counts as a round without a sleep.
            while (CON_OK_WAIT <= 10) {
                try {
                    buffer.clear();
                    buffer.limit(0);

                    // No descriptor is expected with the "#OK" reply, so the plain read is used.
                    n = engineSocket.read(buffer);
                    if (n == 0) {
                        Log.e("DroidVPNService", "Connect - socket read() timeout!");
                        // Wait for 100ms before trying again
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            Log.e("DroidVPNService", "Thread sleep error");
                        }
                    } else if (n > -1) {

                        str = decodeAscii(buffer);
                        // Only the start of the reply is checked, so "#OK" followed by more text
                        // also counts.
                        if (str.startsWith("#OK")) {
                            // Engine responds with #OK once the connect command is accepted
                            Log.i("DroidVPNService", "Received Engine GUI Socket response...");
                            return true;
                        }


                    } else {
                        // n < 0
                        Log.e("DroidVPNService", "sendConnectCommand() - socket select() error!");
                        publishProgress(new String[]{"Error: " + getText(R.string.engine_response_select_error).toString()});
                        // A negative read means a socket error, which ends the wait at once.
                        return false;
                    }

                } catch (SocketTimeoutException ex) {
                    Log.e("DroidVPNService", "sendConnectCommand() - socket read() timeout!");
                } catch (Exception e) {
                    Log.e("DroidVPNService", "sendConnectCommand() - GUI Socket loop read", e);
                    publishProgress(new String[]{"Error: " + getText(R.string.engine_response_read_error).toString()});
                    return false;
                }

                // Example: ten empty rounds (0 to 9) pass the check; in round 10 nothing arrives
                // and false is returned with the timeout message.
                if (CON_OK_WAIT == 10) {
                    // Engine is not responding!
                    publishProgress(new String[]{"Error: " + getText(R.string.engine_response_timeout).toString()});
                    return false;
                }
                CON_OK_WAIT++;
            }

            return true;
        }

        /**
         * Launches the engine binary with a root or user shell and returns true once the shell
         * reports success, after a one-second pause. On failure it publishes the shell output,
         * sets status 0 and returns false.
         */
        private boolean startEngineProcess(boolean withRoot) {
            try {

                RootShell shell = new RootShell();
                Log.i("DroidVPNService", "Initialized Engine ShellCommand()");
                // Fixed option passed first on every launch.
                String command = " -p 5505";
                String commandDebug = "";
                if (statusText.length() > 0) {
                    publishProgress(new String[]{statusText});
                }


                // Debugging logs
                if (ConfigManager.debugLevel > 0) {
                    // "-d <level>" is only added when ConfigManager.debugLevel is above 0.
                    commandDebug = " -d " + ConfigManager.debugLevel;
                }

                // Example with debugLevel 0 on API 28: "<lib>/libdroidvpn.so -p 5505 -a 28 -f
                // <files>/ -c <files>/droidvpn.conf", which is why the config is saved before this
                // call.
                command += commandDebug + " -a " + Build.VERSION.SDK_INT + " -f " + filesPath + " -c " + filesPath + "droidvpn.conf";

                String commandLine = libraryPath + "libdroidvpn.so" + command;

                // Log the command line only in debug builds
                if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    Log.d("DroidVPNService", "Command:" + commandLine);
                }

                RootShell.ShellResult result;

                // rootMode records the shell that was used, for the failure message below.
                if (withRoot) {
                    rootMode = true;
                    publishProgress(new String[]{"Info: Starting Rooted DroidVPN Process..."});
                    result = shell.rootShell.run(commandLine);
                } else {
                    rootMode = false;
                    Log.i("DroidVPNService", "Starting DroidVPN Process...");
                    result = shell.userShell.run(commandLine);
                }

                // The first branch with text wins: output containing "Error:" is split into the
                // part before and the part from "Error:" on. Example: "init\nError: bad key"
                // publishes "init\n" and "Error: bad key", and the latter sets lastError to "bad
                // key".
                if (!result.isSuccess()) {
                    Log.e("DroidVPNService", "Failed to start engine...");

                    if (result.output != null && result.output.length() > 0 && result.output.contains("Error:")) {

                        publishProgress(new String[]{"Failed to start engine!"});
                        // Split the output at the error message
                        publishProgress(new String[]{result.output.substring(0, result.output.indexOf("Error:"))});
                        publishProgress(new String[]{result.output.substring(result.output.indexOf("Error:"))});
                        Log.e("DroidVPNService", "StartVPN_1: " + result.output);

                    } else if (result.output != null && result.output.length() > 0) {

                        // Output without "Error:" is shown as is, followed by a generic error line
                        // that becomes lastError.
                        publishProgress(new String[]{result.output});
                        publishProgress(new String[]{"Error: Failed to start engine!"});
                        Log.e("DroidVPNService", "StartVPN_2: " + result.output);

                    } else if (result.error != null) {

                        // Here the output is null or empty, so the shell's error text carries the
                        // message.
                        publishProgress(new String[]{result.output});
                        publishProgress(new String[]{"Error: Failed to start engine: " + result.error});
                        Log.e("DroidVPNService", "StartVPN Error: " + result.error);

                    } else {
                        // No output and no error text at all; with root this usually points to a
                        // refused root request, so the hint asks to allow it.
                        if (rootMode) {
                            publishProgress(new String[]{"Make sure you allow DroidVPN to run as root"});
                            publishProgress(new String[]{"Error: Failed to start engine as root!"});
                        } else {
                            publishProgress(new String[]{"Error: Failed to start engine!"});
                        }
                    }
                    // Error executing libdroidvpn.so
                    engineStatus = 0;
                    // The failure is reported at once, before onPostExecute() sends status 0
                    // again.
                    sendStatusToUi();


                } else {
                    // Gives the engine time to start before the caller's first write to it.
                    try {

                        // wait for 1000ms
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        Log.e("DroidVPNService", "Thread sleep error");
                    }
                    return true;

                }

            } catch (Exception e) {
                // Any launch exception is logged with its cause and reported as a failure.
                Log.e("DroidVPNService", "Start engine", e.getCause());

                publishProgress(new String[]{"Failed to start engine..."});
                Log.e("DroidVPNService", "StartEngineDaemon()", e);
            }
            return false;
        }

        /**
         * Tries to load a tun module from a list of paths, creates /dev/tun if it is missing, and
         * reports whether reading the node gives one of the errors a loaded driver returns.
         * Returns false when the node is missing or the read gives other text.
         */
        private boolean ensureTunDevice(String filesPath, String BusyBox) {


            // Candidate module paths are tried in this order, and the first one that loads or
            // reports "already loaded" stops the chain. loadTunModule() returns false at once for
            // a path with no file or outside the system and app folders.
            if (!loadTunModule(BusyBox, "/system/lib/modules/tun.ko")) {
                // try this modules
                if (!loadTunModule(BusyBox, Environment.getExternalStorageDirectory().getPath() + "/tun.ko")) {
                    // Each later path is only tried when all earlier ones failed; shared storage
                    // paths are rejected by loadTunModule()'s folder check.
                    if (!loadTunModule(BusyBox, "/sdcard/tun.ko")) {
                        if (!loadTunModule(BusyBox, "/system/modules/tun.ko")) {
                            if (!loadTunModule(BusyBox, Environment.getExternalStorageDirectory().getPath() + "/openvpn/tun.ko")) {
                                // Last candidate is a tun.ko in the app's own files folder; its
                                // result is not checked, as the /dev/tun test below decides.
                                loadTunModule(BusyBox, filesPath + "tun.ko");
                            }
                        }
                    }
                }
            }

            // One root shell serves both the node creation and the read test below.
            RootShell shell = new RootShell();

            // Now make sure "tun" node exists
            if (!DeviceUtils.fileExists("/dev/tun")) {
                // Minor node should be 200, for character device
                shell.rootShell.run(BusyBox + " mknod /dev/tun c 10 200 ");

                // Set Permissions right after the tun node was created
                shell.rootShell.run(BusyBox + " chmod 600 /dev/tun");
                // mknod and chmod run only when the node was missing; their results are not
                // checked.
                Log.v("DroidVPNService", "Created new tun node");
            }

            // Check if the module is loaded
            if (DeviceUtils.fileExists("/dev/tun")) {

                // Output and error text are joined, since the driver's message may arrive on
                // either stream.
                String output = "";
                // Reading the node without an open tunnel makes a loaded driver answer with an
                // error instead of data.
                RootShell.ShellResult result = shell.rootShell.run(BusyBox + " cat /dev/tun");

                if (result.output != null) {
                    output += result.output;
                }

                if (result.error != null) {
                    output += result.error;
                }


                // Either error text means the driver answered, so the tun device counts as
                // working.
                if (output.contains("File descriptor in bad state") || output.contains("invalid length")) {
                    // Tun module is working properly!
                    Log.i("DroidVPNService", "Tun module is working properly.");
                    return true;

                } else {

                    // Tun module is not loaded
                    Log.i("DroidVPNService", "Tun module is not loaded...");
                    Log.i("DroidVPNService", "check_tun: " + output);
                    // The read output is logged for diagnosis before returning false.
                    return false;
                }

            }

            // Reached only when /dev/tun still does not exist after the creation attempt.
            return false;
        }

        /**
         * commands[0] is the full "#CONNECT:..." command. Saves config, checks SELinux once, reads
         * preferences, takes optional locks, then with a network decides root use, prepares
         * /dev/tun, starts or re-attaches to the engine, sends the network and connect commands
         * and blocks in listenForEngineSignals(). Every return leads to onPostExecute().
         */
        @Override
        protected Void doInBackground(String... commands) {

            System.gc();
            Log.d("DroidVPNService", "VPNEngineThread background thread running...");

            // onCreate()'s thread may not have set the path yet when a connect arrives early.
            if (filesPath == "") {
                filesPath = getFilesDir().getAbsolutePath() + File.separator;
            }

            // Save any additional config changes made
            if (ConfigManager.isModified()) {
                // Saved before the engine is launched with "-c <files>/droidvpn.conf", so it reads
                // the current settings.
                ConfigManager.saveConfig(filesPath + "droidvpn.conf");
            }

            // Checking SELinux mode
            // Do not fire SE checks twice
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !selinuxChecked) {
                // Runs on API 21 and above only, once per process because selinuxChecked is
                // static.
                publishProgress(new String[]{"Info: " + getText(R.string.checking_selinux_mode).toString()});

                Log.d("DroidVPNService", "Checking SELinux mode...");
                // The getenforce command comes from a string resource; its output decides
                // selinuxEnforcing.
                String getSeMode = DeviceUtils.readCommandOutput(new String[]{DeviceUtils.getResourceString(R.string.getenforce, context)});

                // Any output containing "Enforcing" sets enforcing; anything else, including empty
                // output, is treated as permissive.
                if (getSeMode.contains("Enforcing")) {
                    selinuxEnforcing = true;
                    Log.d("DroidVPNService", "SE=Enforcing mode");
                } else {
                    selinuxEnforcing = false;
                    Log.d("DroidVPNService", "SE=Permissive mode");
                }

                // Make sure we do not execute the steps above again
                selinuxChecked = true;
            }

            // Preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Preferences are read again for each session, so changes take effect on the next
            // connect.
            boolean runAsRoot = prefs.getBoolean("bool_run_as_root", false);
            boolean useVpnService = prefs.getBoolean("bool_use_vpnservice_api", true);
            boolean loadTunModule = prefs.getBoolean("bool_load_tun_module", false);
            boolean fixTunOwnership = prefs.getBoolean("bool_fix_tun_ownership", false);
            fixHtcRoutes = prefs.getBoolean("bool_fix_htc_routes", false);
            // Also updates the static autoReconnect that startEngine() reads for the next connect.
            DroidVPNService.autoReconnect = prefs.getBoolean("bool_auto_reconnect", true);
            bypassLan = prefs.getBoolean("bool_bypass_lan", false);
            boolean enableWakelock = prefs.getBoolean("bool_enable_wakelock", false);
            boolean enableWifilock = prefs.getBoolean("bool_enable_wifilock", false);

            try {
                // A partial wake lock keeps the CPU running with the screen off; it is released in
                // onPostExecute().
                if (enableWakelock) {
                    Log.d("DroidVPNService", "Acquiring WakeLock");
                    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    // Created under a fixed tag; acquired without a timeout, so only
                    // onPostExecute() ends it.
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DroidVPN:WakeLock");
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                }

                if (enableWifilock) {
                    Log.d("DroidVPNService", "Acquiring WiFiLock");
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // WIFI_MODE_FULL keeps WiFi active while the session runs.
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLock_DroidVPN");
                    if (!wifiLock.isHeld()) {
                        wifiLock.acquire();
                    }
                }
            } catch (Exception e) {
                Log.e("DroidVPNService", "Error acquiring wake/wifi locks", e);
            }

            Log.d("DroidVPNService", "Starting GUI engine thread...");

            try {

                // Without a network nothing is started and only an error line is published.
                if (DeviceUtils.isNetworkConnected(getApplicationContext())) {

                    // Save the current network type
                    saveLastNetworkType(DeviceUtils.getNetworkType(getApplicationContext()));

                    // WiFi gets a fixed text, any other type a text with the mobile network
                    // details.
                    if (lastNetworkType == 1) {
                        statusText = "Connecting through WiFi connection...";
                    } else {
                        statusText = "Connecting through mobile data[" + DeviceUtils.getMobileNetworkInfo(getBaseContext()) + "]";
                    }

                    Log.i("DroidVPNService", statusText);

                    //Try to get the carrier name and country code
                    try {
                        TelephonyManager manager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                        Log.v("DroidVPNService", "Network Operator: " + (manager != null ? manager.getNetworkOperatorName() + "/" + manager.getNetworkCountryIso() + "/" + manager.getSimCountryIso() : "Unknown"));
                    } catch (Exception ignored) {
                    }

                    // superuser decides the shell used for the engine and whether the root-only
                    // tun steps run.
                    boolean superuser = false;
                    // Root is needed unless the VpnService API can be used
                    boolean needsRoot = true;

                    // The protocol is the single digit right after the first ":". Example:
                    // "#CONNECT:2..." gives protocol 2; a non-digit there throws
                    // NumberFormatException, caught below.
                    int protocol = Integer.parseInt(commands[0].substring(commands[0].indexOf(":") + 1, (commands[0].indexOf(":") + 2)));

                    // Root is avoided only when the user did not ask for it, the VpnService API is
                    // enabled and supported, and the protocol is not 3.
                    if ((!runAsRoot) && useVpnService && DeviceUtils.isVpnServiceSupported() && (protocol != 3)) {
                        // User doesnt want to run in rooted mode
                        // Device supports vpnservice
                        needsRoot = false;

                        // Privileged ports need root
                        if ((protocol == 1) && (ConfigManager.udpPort < 1024) && (ConfigManager.udpPort > 0)) {
                            // Ports 1 to 1023 are privileged. Example: protocol 2 with tcpPort 443
                            // still needs root, with 8080 it does not; port 0 counts as
                            // unprivileged.
                            needsRoot = true;
                        } else if ((protocol == 2) && (ConfigManager.tcpPort < 1024) && (ConfigManager.tcpPort > 0)) {
                            needsRoot = true;
                        }
                    }


                    // When root is needed but not available, superuser stays false and the engine
                    // is started through the user shell.
                    if (needsRoot && DeviceUtils.isRootAvailable()) {
                        superuser = true;

                        // Only check root access once
                        if (!rootChecked) {

                            // Asked only until one grant is recorded in rootChecked.
                            publishProgress(new String[]{"Info: " + getText(R.string.checking_root_access).toString()});
                            // A refusal leaves rootChecked false, so the next connect asks again.
                            rootAccess = DeviceUtils.requestRootAccess();
                            // We have executed this block, no need to execute this block again
                            if (rootAccess) rootChecked = true;
                        }

                    } else {
                        superuser = false;
                    }

                    // let's check for /dev/tun before starting the engine
                    if (loadTunModule && !tunChecked && superuser) {
                        // Make sure checks are not run twice
                        tunChecked = true;
                        // When /dev/tun exists no module loading is attempted.
                        if (!DeviceUtils.fileExists("/dev/tun")) {
                            // Module loading may create the node; the fallback below creates it
                            // again if it is still missing.
                            ensureTunDevice(filesPath, libraryPath + "libbusybox.so");
                            // Same mknod and chmod as in ensureTunDevice(), run through
                            // DeviceUtils with root.
                            if (!DeviceUtils.fileExists("/dev/tun")) {
                                Log.d("DroidVPNService", "/dev/tun doesnt exist!");
                                // Minor node should be 200, for character device
                                DeviceUtils.runShellCommand(libraryPath + "libbusybox.so mknod /dev/tun c 10 200 ", true);

                                // Set Permissions right after the tun node was created
                                DeviceUtils.runShellCommand(libraryPath + "libbusybox.so chmod 600 /dev/tun", true);

                            }
                        }
                    }

                    // The chown runs at most once per process, after the tun setup above.
                    if (fixTunOwnership && !tunOwnershipFixed && superuser) {
                        tunOwnershipFixed = true;
                        // An empty result from the command is read as success and only logged.
                        String status = DeviceUtils.runShellCommand("chown system /dev/tun", true);
                        if (status.length() == 0) {
                            Log.d("DroidVPNService", "Ownership of /dev/tun updated...");
                        }
                    }

                    // The engine writes to this log file inside filesPath; it is created empty
                    // when missing.
                    if (!DeviceUtils.fileExists(filesPath + "droidvpn.log")) {
                        DeviceUtils.createFile(filesPath + "droidvpn.log");
                    }
                    Log.d("DroidVPNService", "Check if engine is running!");
                    // VPN is not running
                    if (!DeviceUtils.isEngineRunning(libraryPath, rootAccess)) {

                        // No running engine: launch it, send the network type and then the connect
                        // command.
                        Log.d("DroidVPNService", "Starting VPN Engine...");

                        // The info line states whether the engine starts as root.
                        if (superuser) {
                            publishProgress(new String[]{"Info: " + getText(R.string.starting_vpn_engine_as_root).toString()});
                        } else {
                            publishProgress(new String[]{"Info: " + getText(R.string.starting_vpn_engine).toString()});
                        }

                        // A failed launch has already published its messages; returning null ends
                        // the session.
                        if (!startEngineProcess(superuser)) {
                            Log.i("DroidVPNService", "StartEngineDaemon() failed");
                            return null;
                        }

                        // Pause after the launch before the "#NET" command is written.
                        Thread.sleep(500);
                        String network = "";
                        // The engine uses its own numbering here: "0" means WiFi rules and "1"
                        // mobile rules.
                        if (lastNetworkType == 1) {
                            // The engine uses its own numbering here: "0" means WiFi rules and "1"
                            // means mobile rules. This is the reverse of DeviceUtils.getNetworkType(),
                            // where 1 is WiFi and 0 is mobile.
                            network = "0"; // use wifi rules
                        } else {
                            network = "1"; // use mobile rules
                        }

                        // Send network information!
                        try {
                            // Tell the engine which network is in use
                            network = "#NET:" + network + ":" + DeviceUtils.getNetworkDetails(context);
                            // "#NET:<0|1>:<details>" tells the engine which network it runs on; a
                            // failed write is only logged and the connect still follows.
                            engineSocket.write(encodeUtf8(network), DroidConstants.SOCKNAME);

                        } catch (Exception e) {
                            Log.e("DroidVPNService", "Error contacting engine!", e);
                        }

                        // Short pause so the connect command does not follow "#NET" at once.
                        Thread.sleep(50);

                        // Without an "#OK" answer the session ends.
                        if (!sendConnectCommand(commands[0])) {
                            return null;
                        }
                    } else {
                        Log.i("DroidVPNService", "Re-attaching to vpn engine...");
                        // A running engine is reused; if it does not accept the connect command it
                        // is told to disconnect before the session ends.
                        if (!sendConnectCommand(commands[0])) {
                            disconnectEngine();
                            return null;
                        }


                    }
                    // Blocks for the whole session until the engine exits, stops answering or the
                    // socket fails.
                    listenForEngineSignals();

                } else {
                    // Logged and published as an "Error:" line, which also sets lastError for the
                    // toast in onPostExecute().
                    Log.e("DroidVPNService", getText(R.string.no_network_connection).toString());
                    publishProgress(new String[]{"Error: " + getText(R.string.no_network_connection).toString()});
                }

            } catch (Exception e) {
                // Any exception ends the session with a broadcast line; onPostExecute() still
                // runs.
                Log.e("DroidVPNService", "doInBackground()", e);
                broadcastLog("DroidVPN service stopped! - (EngineStart)");
            }
            return null;
        }

        /**
         * Runs on the main thread after every session, also through onCancelled(): releases the
         * locks, sets status 0, closes the tunnel, shows the "not connected" notification and the
         * last error, turns off auto-connect after account errors, and sets engineTask to null so
         * the next startEngine() can create a task.
         */
        @Override
        protected void onPostExecute(Void result) {

            try {

                // Released only when held; the fields are cleared so a repeated call does nothing.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                    wifiLock = null;
                }

                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    wakeLock = null;
                }

                // Runs on the main thread after doInBackground() returns on any path, also through
                // onCancelled(), so this is the single place where the session's status, locks and
                // tunnel are reset.
                engineStatus = 0;
                // Clients learn that the session ended even when no "#EXIT" arrived.
                sendStatusToUi();

                if (tunService != null) {

                    // The tunnel is closed and its builder released before the reference is
                    // dropped, so each session starts with a new Vpnservice.
                    tunService.closeTunnel();
                    tunService.releaseBuilder();
                    tunService = null;
                }

                // Once server is no more connected
                // We won't get any status message so update the status too here
                postNotification(getText(R.string.notification_label), getText(R.string.not_connected));

                // Display a Toast Message if there is a warning of error
                if (lastError != "") {
                    // Shows the text stored by addLog() from the last "Error..." line, trimmed.
                    DeviceUtils.showToast(lastError.trim(), toast);
                }

                // Disable connect on service restart
                if (lastError.contains("limit reached") || lastError.contains("Incorrect Username") || lastError.contains("PREMIUM users only")) {
                    // These account errors would repeat on every retry, so auto-connect is turned
                    // off both in memory and in the preference.
                    DeviceUtils.saveBooleanPreference("shouldWeConnect", false, context);
                    shouldWeConnect = false;
                }

                Log.i("DroidVPNService", "DroidVPNService Thread exited...");

            } catch (Exception e) {
                Log.e("DroidVPNService", "onPostExecute()", e);
            }
            // Update the instance!
            engineTask = null;
        }

        /**
         * Runs on the main thread for each publishProgress() call and broadcasts only the first
         * element. Example: publishProgress("StackTrace: Failed to enable TUN Socket", message)
         * sends only the first text.
         */
        @Override
        protected void onProgressUpdate(String... lines) {

            try {

                // A null first element is skipped; other elements are never read.
                if (lines[0] != null) {
                    broadcastLog(lines[0]);
                }

            } catch (Exception e) {
                Log.e("DroidVPNService", "onProgressUpdate()", e);
            }
        }

        /**
         * cancel(true) from reconnectEngine() ends here.
         */
        @Override
        protected void onCancelled() {
            // A cancelled task gets no onPostExecute(), so the same reset runs here.
            onPostExecute(null);
        }

        /**
         * Runs on the thread that calls startEngine() before the background work: logs version
         * lines, zeroes the traffic totals, sets status 1 and puts the service in the foreground.
         */
        @Override
        protected void onPreExecute() {
            Log.d("DroidVPNService", "Preparing VPNEngineThread...");

            // These lines go through broadcastLog(), so they are stored and sent to every client.
            broadcastLog(DroidVPNService.this.getText(R.string.droidvpn_version).toString() + ": " + DroidVPNService.versionName + "(" + DroidVPNService.versionCode + ")");
            broadcastLog(DroidVPNService.this.getText(R.string.device_version) + ": " + BuildInfo.release + "(" + BuildInfo.sdkInt + ")");
            broadcastLog(DroidVPNService.this.getText(R.string.starting_droidvpn_app).toString() + " " + DroidVPNService.versionName + "(" + DroidVPNService.versionCode + ")");

            // Both totals start each session at 0.
            downloadTotal = 0;
            uploadTotal = 0;
            // engineStatus
            // 0 Not Connected
            // 1 Connecting
            // 2 CONNECTED
            // 3 Disconnecting
            engineStatus = 1;
            // Clients see "connecting" before any background step runs.
            sendStatusToUi();


            // Ensures the service is in the foreground for the session; the next call replaces the
            // text with "connecting".
            updateForegroundNotification(getText(R.string.notification_label), getText(R.string.not_connected));

            // Same notification id, so this only changes the text.
            postNotification(getText(R.string.notification_label), getText(R.string.connecting_vpn));

        }

    }

    /**
     * Closes the GUI socket
     */
    private void closeGuiSocket() {
        // Shuts down and closes the engine socket and sets it to null; errors are only logged.
        try {
            // Locks on the service, so two calls on the same instance cannot close the socket
            // twice.
            synchronized (this) {
                if (engineSocket != null) {
                    // shutdownAll() before close(); reads and writes on the socket end after this.
                    engineSocket.shutdownAll();
                    engineSocket.close();
                    engineSocket = null;
                }
            }
        } catch (Exception e) {
            Log.e("DroidVPNService", "close_sock()", e);
        }
    }

    /**
     * Stores a line through addLog() and sends it as message what=4 with the text under "DATA" to
     * every client; lines filtered out by addLog() are still sent.
     */
    private void broadcastLog(String message) {
        // add the log
        addLog(message);

        // Update all Clients
        for (int i = clientMessengers.size() - 1; i >= 0; i--) {
            // Each client gets its own Bundle and Message, since a Message cannot be sent twice.
            try {
                Bundle b = new Bundle();
                b.putString("DATA", message);
                // Send data as a String
                Message msg = Message.obtain(null, 4);
                msg.setData(b);
                // A RemoteException removes this client while walking from the end of the list.
                clientMessengers.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;  we are going
                // through the list from back to front so this is safe to do
                // inside the loop.
                clientMessengers.remove(i);
            }
        }
    }

    /**
     * Handles messages from UI clients: registration and
     * connect/reconnect/disconnect commands.
     */
    class ClientMessageHandler extends Handler {

        /**
         * what 1 registers msg.replyTo and sends it the current status, 2 unregisters it, 3
         * carries a text command under "DATA"; other values go to the default Handler. Registering
         * the same Messenger twice adds it twice, and each what=2 removes one entry.
         */
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1:
                    // New clients get the current status right away through sendStatusToUi().
                    clientMessengers.add(msg.replyTo);

                    // Send current status to UI
                    DroidVPNService.this.sendStatusToUi();

                    break;
                case 2:
                    // remove(Object) removes the first matching Messenger only.
                    clientMessengers.remove(msg.replyTo);
                    break;
                case 3:

                    // Commands: "#SIGNAL_ENGINE_STAT", "#CONNECT:<value>", "#RECONNECT:<value>"
                    // and "#DISCONNECT"; any other text is ignored.
                    String command = msg.getData().getString("DATA");

                    // Only sends the status back; nothing else changes.
                    if (command.startsWith("#SIGNAL_ENGINE_STAT")) {

                        DroidVPNService.this.sendStatusToUi();

                    } else if (command.startsWith("#CONNECT")) {
                        // A new connect starts with an empty log and no previous error, and stores
                        // everything after the 9-character "#CONNECT:" as lastProtoIp; with a task
                        // already running, startEngine() creates no new one.
                        logLines.clear();
                        DroidVPNService.lastError = "";
                        // #CONNECT:ProtocolIp
                        DroidVPNService.lastProtoIp = command.substring(9);

                        // Save the protocol-ip in-case onDestroy() is executed
                        DeviceUtils.saveStringPreference("Last_ProtoIP", DroidVPNService.lastProtoIp, DroidVPNService.this.context);

                        // Start the engine
                        startEngine(command);

                    } else if (command.startsWith("#RECONNECT")) {
                        // Everything after the 11-character "#RECONNECT:" is stored and saved,
                        // then the whole command goes to the running engine.
                        DroidVPNService.lastError = "";
                        // Update the new protocol and server

                        // #RECONNECT:ProtocolIp
                        DroidVPNService.lastProtoIp = command.substring(11);

                        // Save the protocol-ip in-case onDestroy() is executed
                        DeviceUtils.saveStringPreference("Last_ProtoIP", DroidVPNService.lastProtoIp, DroidVPNService.this.context);

                        // Reconnect the engine
                        reconnectEngine(command);

                    } else if (command.startsWith("#DISCONNECT")) {

                        // Update preference so that service wont try to reconnect
                        DeviceUtils.saveBooleanPreference("shouldWeConnect", false, DroidVPNService.this.context);
                        // Cleared in memory and in the preference, so auto-connect does not undo
                        // the user's disconnect.
                        shouldWeConnect = false;
                        // The status change comes back from the engine as "#DISCONNECT" and
                        // "#EXIT" signals.
                        DroidVPNService.disconnectEngine();
                    }

                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Sets the connect flag, persisting it only with autoReconnect, and starts a new EngineTask
     * with the command unless one is RUNNING; a call during a session changes only the flag.
     */
    private void startEngine(String message) {
        Log.i("DroidVPNService", "StartEngine()");

        // Without autoReconnect the preference keeps its old value, so a restarted service may not
        // reconnect.
        if (DroidVPNService.autoReconnect) {
            // Set automatic reconnections & start/stop on boot flags
            DeviceUtils.saveBooleanPreference("shouldWeConnect", true, context);
        }
        // In memory the flag is always set, so connect_only_on changes in this process can still
        // trigger auto-connect.
        shouldWeConnect = true;

        // Start a background thread to interact with the engine
        if (engineTask == null || (engineTask != null && engineTask.getStatus() != AsyncTask.Status.RUNNING)) {

            // A finished or cancelled task is replaced, since an AsyncTask can only be executed
            // once.
            engineTask = new EngineTask();
            // The thread pool executor lets this long-running task run without waiting behind
            // other AsyncTasks on the default serial executor.
            engineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);

        }
    }
}
