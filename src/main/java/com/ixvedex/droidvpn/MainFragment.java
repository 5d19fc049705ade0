/*
 * Drives the main VPN screen: it starts and binds DroidVPNService, sends it text commands through
 * a Messenger, and shows the engine's replies and connection state in buttons, wave animations and
 * a status button. A background thread parses the binary server.db into static parallel lists
 * guarded by serverLock. The list adapter, the selected-server header and pickServerAddress read
 * those lists on the UI thread. Two AsyncTasks post to remote endpoints: one reports the current
 * IP in a dialog, the other fetches a fresh server.db or announces a new app version. The static
 * mIsActive flag, set in onStart and cleared in onStop, stops late UI work from threads and tasks,
 * and onPause saves the protocol and server choice that onStart reads back.
 */
package com.ixvedex.droidvpn;

import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

/**
 * Main VPN screen fragment, handling UI, server list, and service communication.
 */
public class MainFragment extends Fragment {

    /**
     * Receives the service's replies on the looper of the thread that constructs the fragment,
     * because replyMessenger builds it with the default Handler constructor. What 4 carries a text
     * line under the "DATA" bundle key, and what 5 carries the new connection state in arg1. Any
     * exception, such as a null text, is caught and logged, so one bad message cannot end the UI.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            try {
                switch (message.what) {
                    // Text message from the engine
                    case 4: {
                        // The prefix decides both the text shown and the statusButton tag: 0 for
                        // info, 1 for error, 2 for exit. The status button's click handler later
                        // reads the tag to choose between a troubleshooting page and an info page.
                        String text = message.getData().getString("DATA");
                        if (text.startsWith("Info:")) {
                            // Info lines are only shown while the tag is 0, so an earlier error or
                            // exit text stays visible. A retry notice resets the tag so the info
                            // lines that follow show again.
                            if (text.contains("Retrying connection...")) {
                                statusButton.setTag(0);
                            }
                            if ((int) statusButton.getTag() == 0) {
                                Log.v("MainUI", "Status->" + text);
                                // substring(6) drops the "Info: " prefix with its space, e.g.
                                // "Info: Authenticating" becomes "Authenticating".
                                statusButton.setText(text.substring(6));
                            }
                        } else if (text.startsWith("Error:")) {
                            statusButton.setTag(1);
                            Log.v("MainUI", "Status->" + text);
                            // Error lines drop the 7-character "Error: " prefix, e.g. "Error: Auth
                            // failed" shows "Auth failed". Tag 1 stops later info lines from
                            // overwriting it.
                            statusButton.setText(text.substring(7));
                        } else if (text.startsWith("Exit:")) {
                            statusButton.setTag(2);
                            Log.v("MainUI", "Status->" + text);
                            // Exit lines drop "Exit: " and set tag 2, which also blocks info lines
                            // until a retry notice or connect() resets the tag.
                            statusButton.setText(text.substring(6));
                        } else if (text.startsWith("#NEWDB")) {
                            // The service reports that a newer server list is on disk;
                            // loadNewServerDb reloads it off the UI thread.
                            loadNewServerDb();
                        } else if (text.startsWith("#NEWVERSION")) {
                            Log.v("MainUI", "A new version of DroidVPN is available");
                            showUpdateDialog();
                        }
                        break;
                    }
                    // Connection state change from the engine
                    case 5: {
                        // Stored before updateConnectionUi so the click handlers and
                        // pickServerAddress see the same state the screen shows. Returning here
                        // skips the base handler for this message.
                        connectionState = message.arg1;
                        updateConnectionUi(connectionState);
                        return;
                    }
                }
                // Reached for what 4 and for any unhandled code, which go to the base Handler.
                super.handleMessage(message);
            } catch (Exception exception) {
                Log.e("MainUI", "IncomingHandlerMessage()", exception);
            }
        }
    }

    /**
     * Posts to a check endpoint and shows the returned IP, country, connection result and server
     * name in the shared dialog. The fragment is held weakly so it can be collected while the
     * request runs; onPostExecute then finds null and does nothing.
     */
    private static class CheckIpTask extends AsyncTask<Void, Void, String> {
        private WeakReference<MainFragment> fragmentRef;

        CheckIpTask(MainFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            HttpsURLConnection urlConnection = null;
            try {
                Log.d("MainUI", "Checking ip address...");
                // Tags this pool thread's sockets with its id for TrafficStats accounting.
                TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
                // A TLS context initialised with null key and trust managers uses the platform
                // defaults for both.
                SSLContext sslcontext = SSLContext.getInstance("TLS");
                sslcontext.init(null, null, new SecureRandom());
                URL url = new URL("https://vpn-vendor.example/check-ip/");
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setSSLSocketFactory(sslcontext.getSocketFactory());
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The form body carries a version field. Content-Length is computed from the same
                // string, so the header stays in step if the body changes.
                String data = "version=156";
                urlConnection.setRequestProperty("Content-Length", Integer.toString(data.getBytes().length));
                urlConnection.setRequestProperty("Content-Language", "en-US");
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // Connect and read are each bounded at 10 seconds. A read timeout surfaces either
                // as an InterruptedIOException in the read loop below or as a general exception
                // before it.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                //Send request
                DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
                dataOutputStream.writeBytes(data);
                dataOutputStream.flush();
                dataOutputStream.close();
                //Get Response
                int statusCode = urlConnection.getResponseCode();
                // Only 200 counts as a reply. Any other code becomes an error string, e.g. 503
                // gives "Error: Server reply 503".
                if (statusCode == 200) {
                    StringBuffer response = new StringBuffer();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    try {
                        String line;
                        // Lines are joined without separators, which suits a single JSON object. A
                        // cancelled task stops reading early.
                        while ((line = rd.readLine()) != null) {
                            if (isCancelled()) break;
                            response.append(line);
                        }
                    } catch (InterruptedIOException e) {
                        // Connection timeout exception
                        response.setLength(0);  // Reset to avoid returning partial response
                    }
                    rd.close();
                    // An empty body, or one cleared after a timeout, returns an error string
                    // instead of a result.
                    if (response.length() > 0) {
                        result = response.toString();
                    } else {
                        return "Error: Failed to download update";
                    }
                } else {
                    return "Error: Server reply " + statusCode;
                }
            } catch (SSLHandshakeException e) {
                Log.e("MainUI", "SSL Handshake error: ", e);
                e.printStackTrace();
                return "Error: SSL Handshake error";
            } catch (Exception e) {
                Log.e("MainUI", "Check IP: ", e);
                e.printStackTrace();
                return "Error: " + e.getMessage();
            } finally {
                // The connection is released on every path, including the early error returns
                // above.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread and gives up when the fragment is gone or detached. Otherwise
            // it hides the shared progress bar, which lets startIpCheck and startUpdateCheck run
            // again.
            MainFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null ||
                    (fragment.getActivity().isFinishing() && mIsActive.get())) {
                return;
            }

            fragment.progressBar.setVisibility(View.GONE);
            if (result.isEmpty()) {
                fragment.showToast(fragment.requireActivity(), "Failed to check ip");
            } else if (result.startsWith("Error")) {
                fragment.showToast(fragment.requireActivity(), result);
            } else {
                try {
                    // The fields are read with opt getters, so a missing key gives "" or false
                    // instead of throwing. Only malformed JSON reaches the catch and its toast.
                    JSONObject jObject = new JSONObject(result);
                    String ip = jObject.optString("ip");
                    String country = jObject.optString("country");
                    String title = "";
                    String server = "";
                    // "result" chooses between a green connected status line and a red
                    // disconnected one; the labels come upper-cased from resources.
                    boolean connected = jObject.optBoolean("result");
                    if (connected) {
                        title += "<b>Status</b>: " +
                                "<b><font color=\"green\">" +
                                fragment.getText(R.string.connected).toString().toUpperCase() +
                                "</font></b>";
                    } else {
                        title += "<b>Status</b>: " +
                                "<b><font color=\"red\">" +
                                fragment.getText(R.string.disconnected).toString().toUpperCase() +
                                "</font></b>";
                    }
                    server = jObject.optString("server");
                    // A server line is only added when the reply names a server.
                    if (!server.equals("")) {
                        server = "<b>Server</b> : " + server + "<br>";
                    }
                    result = "<b>IP Address</b>: " + ip + "<br><b>Country</b>: " + country;
                    // The dialog is only shown between onStart and onStop; otherwise the parsed
                    // result is dropped.
                    if (mIsActive.get()) {
                        fragment.cancelToast();
                        fragment.dialog.setTitle("Connection status");
                        fragment.dialog.setMessage(Html.fromHtml(title + "<br>" + server + "<br>" + result));
                        fragment.dialog.show();
                    }
                } catch (Exception e) {
                    fragment.showToast(fragment.requireActivity(), "Failed to parse server reply");
                }
            }
        }
    }

    /**
     * Binds serverEntries to rows. A view holder is stored in each recycled row's tag, so
     * findViewById runs only when a row is first inflated. The viewHolder field is reassigned on
     * every getView call.
     */
    private class ServerListAdapter extends ArrayAdapter<HashMap<String, Object>> {
        private class ServerViewHolder {
            ImageView flagView;
            TextView countryView;
            TextView nameView;
            TextView pingView;
        }

        ServerViewHolder viewHolder;

        public ServerListAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, Object>> data) {
            super(context, layoutResourceId, data);
        }

        @Override
        @NonNull
        public View getView(int i, View view, ViewGroup viewGroup) {
            View convertView = view;
            if (view == null) {
                convertView = View.inflate(getActivity().getBaseContext(), R.layout.serverlist_entry, null);
                viewHolder = new ServerViewHolder();
                viewHolder.flagView = convertView.findViewById(R.id.xServerFlag);
                viewHolder.countryView = convertView.findViewById(R.id.xserver_country);
                viewHolder.nameView = convertView.findViewById(R.id.xserver_name);
                viewHolder.pingView = convertView.findViewById(R.id.xping_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ServerViewHolder) convertView.getTag();
            }
            // Reads happen under serverLock because a background thread may be rebuilding the
            // lists. Each entry is a map with server_name, server_country, server_flag (a drawable
            // id) and ping_time.
            synchronized (serverLock) {
                int flag = (Integer) serverEntries.get(i).get("server_flag");
                viewHolder.flagView.setImageDrawable(ContextCompat.getDrawable(getActivity().getBaseContext(), flag));
                viewHolder.countryView.setText(serverEntries.get(i).get("server_country").toString());
                viewHolder.nameView.setText(serverEntries.get(i).get("server_name").toString());
                viewHolder.pingView.setText(serverEntries.get(i).get("ping_time").toString());
            }
            return convertView;
        }
    }

    /**
     * Sends the CRC of the current server.db and reads the reply. A body is saved as
     * new.server.db, and an X-Update header containing "true" announces a new app version. The
     * resulting string drives onPostExecute.
     */
    private static class CheckUpdatesTask extends AsyncTask<Void, Void, String> {
        private WeakReference<MainFragment> fragmentRef;

        CheckUpdatesTask(MainFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(Void... params) {
            String crcdb;
            HttpsURLConnection urlConnection = null;
            MainFragment fragment = fragmentRef.get();
            try {
                // Checked first because the task needs baseDir and string resources from the
                // fragment.
                if (fragment == null || fragment.getActivity() == null ||
                        (fragment.getActivity().isFinishing() && mIsActive.get())) {
                    return "Error: Activity is no longer active";
                }
                Log.d("MainUI", "Checking for updates...");
                TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());

                try {
                    // When the checksum cannot be computed, e.g. server.db is missing, a fixed
                    // value is sent instead so the request still goes out.
                    crcdb = DeviceUtils.crc32File(fragment.baseDir + "server.db");
                } catch (Exception ignored) {
                    crcdb = "000000";
                }

                SSLContext sslcontext = SSLContext.getInstance("TLS");
                sslcontext.init(null, null, new SecureRandom());
                URL url = new URL("https://vpn-vendor.example/check-updates/");
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setSSLSocketFactory(sslcontext.getSocketFactory());
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String data = "crcdb=" + crcdb + "&version=156";
                urlConnection.setRequestProperty("Content-Length", Integer.toString(data.getBytes().length));
                urlConnection.setRequestProperty("Content-Language", "en-US");
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                //Send request
                DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
                dataOutputStream.writeBytes(data);
                dataOutputStream.flush();
                dataOutputStream.close();
                //Get Response
                int statusCode = urlConnection.getResponseCode();
                if (statusCode == 200) {
                    boolean hasDb = false;
                    String xUpdate = urlConnection.getHeaderField("X-Update");
                    // The body is saved only when a Content-Length header with a positive value is
                    // present. A reply without that header writes nothing and counts as having no
                    // database.
                    String contentLength = urlConnection.getHeaderField("Content-Length");
                    if (contentLength != null) {
                        int fileSize = Integer.parseInt(contentLength);
                        if (fileSize > 0) {
                            OutputStream output = new FileOutputStream(fragment.baseDir + "new.server.db");
                            InputStream inputStream = urlConnection.getInputStream();
                            byte[] buffer = new byte[1024];
                            int len;
                            // hasDb becomes true only after at least one chunk is written.
                            // FileOutputStream truncates, so each download fully replaces the
                            // previous new.server.db.
                            while ((len = inputStream.read(buffer)) > 0) {
                                output.write(buffer, 0, len);
                                hasDb = true;
                            }
                            inputStream.close();
                            output.close();
                        }
                    }
                    // Outcomes by body and header: a body without X-Update gives "newdb"; no body
                    // with X-Update containing "true" gives "newversion"; both give
                    // "newdbversion". Any other mix, such as a body with X-Update "false", is
                    // reported as an update failure.
                    if (hasDb && xUpdate == null) {
                        Log.d("MainUI", "New database downloaded");
                        return "newdb";
                    } else if (!hasDb && (xUpdate != null && xUpdate.contains("true"))) {
                        Log.d("MainUI", "New version available");
                        return "newversion";
                    } else if (hasDb && (xUpdate != null && xUpdate.contains("true"))) {
                        Log.d("MainUI", "New version and db available");
                        return "newdbversion";
                    } else {
                        return "Error: " + fragment.getText(R.string.updating_server_fail).toString();
                    }
                } else if (statusCode == 204) {
                    return "noupdate";
                } else {
                    return "Error: Server reply " + statusCode;
                }
            } catch (SSLHandshakeException e) {
                Log.e("MainUI", "SSL Handshake error: ", e);
                e.printStackTrace();
                return "Error: SSL Handshake error";
            } catch (Exception e) {
                Log.e("MainUI", "Check updates: ", e);
                e.printStackTrace();
                return "Error: " + e.getMessage();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Same lifetime guard as CheckIpTask. After it, the shared progress bar is hidden so
            // new checks can start.
            MainFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null ||
                    (fragment.getActivity().isFinishing() && mIsActive.get())) {
                return;
            }

            fragment.progressBar.setVisibility(View.GONE);
            if (result.isEmpty()) {
                fragment.showToast(fragment.requireActivity(), fragment.getText(R.string.updating_server_fail).toString());
            } else {
                if (result.startsWith("Error")) {
                    fragment.showToast(fragment.requireActivity(), result);
                } else {
                    // Any non-error outcome, "noupdate" included, counts as a successful check.
                    // The time in seconds is stored in the static field and in settings. That
                    // restarts the one-week window of checkUpdateIfStale and makes lastDbUpdate
                    // positive, which auto-minimize in updateConnectionUi needs.
                    lastDbUpdate = (int) (System.currentTimeMillis() / 1000L);
                    DeviceUtils.saveIntSetting("int_last_db_update", lastDbUpdate,
                            fragment.requireActivity());
                    // "newdbversion" also starts with "newdb", so both database outcomes reach
                    // loadNewServerDb. The two version outcomes then open the update dialog.
                    if (result.startsWith("newdb") || result.startsWith("newdbversion")) {
                        fragment.loadNewServerDb();
                    }
                    if (result.startsWith("newversion") || result.startsWith("newdbversion")) {
                        fragment.showUpdateDialog();
                    }
                    if (result.startsWith("noupdate")) {
                        fragment.showToast(fragment.requireActivity(), fragment.getText(R.string.updating_server_noupdate).toString());
                    }
                }
            }
        }
    }

    /**
     * Implemented by the host activity, checked in onAttach, and called whenever the server list
     * is shown or hidden.
     */
    public interface ServerListListener {
        void onServerListToggled(boolean toggled);
    }

    /**
     * The address last sent to the service. An item click compares a new pick with it to decide
     * whether to reconnect.
     */
    static String serverAddress = "";
    /**
     * True between onStart and onStop. It is static so the static task classes can read it, and
     * background threads and handlers check it before touching the UI.
     */
    private static AtomicBoolean mIsActive = new AtomicBoolean(false);
    /**
     * Set when the device runs in television UI mode, which forces darkMode and the rounded button
     * style. No shown code clears it.
     */
    private static boolean nightMode = false;
    /**
     * Protocol number 1 to 4, matching the tags on the UDP, TCP, ICMP and HTTP buttons. applyTheme
     * resets anything else to 1, and onStart treats a value below 1 as state not yet loaded.
     */
    private static int protocol = 1;
    /**
     * Position in the server lists. 0 is the random-server entry; onPause saves the value and
     * onStart reads it back.
     */
    private static int selectedServerIndex = 0;
    private static String selectedServerName = "Random Server";
    /**
     * Index of the server chosen by the last random pick, or 0 when a fixed server was used.
     */
    private static int randomServerIndex = 0;
    private static boolean autoMinimize = false;
    /**
     * Seconds since the epoch of the last successful update check, or 0 if none has been recorded.
     */
    private static int lastDbUpdate = 0;
    private AlertDialog dialog;
    /**
     * Guards the static server lists and serverEntries, which loader threads rewrite while the UI
     * reads them.
     */
    private static final Object serverLock = new Object();
    private CheckIpTask mCheckIpTask;
    private CheckUpdatesTask mCheckUpdatesTask;
    Context appContext;
    /**
     * Row maps that refreshServerAdapter builds from the parallel lists below and
     * ServerListAdapter reads.
     */
    private static ArrayList<HashMap<String, Object>> serverEntries = new ArrayList<>();
    /**
     * The six lists below share one index. Entry 0 is always the random-server placeholder, so a
     * size of 1 or less means no real server is loaded. serverIps holds a colon-separated list of
     * dotted addresses for each server.
     */
    private static ArrayList<String> serverNames = new ArrayList<>();
    private static ArrayList<String> serverCountries = new ArrayList<>();
    private static ArrayList<Integer> serverFlags = new ArrayList<>();
    private static ArrayList<String> pingTimes = new ArrayList<>();
    private static ArrayList<String> countryCodes = new ArrayList<>();
    private static ArrayList<String> serverIps = new ArrayList<>();
    String baseDir;
    ServerListListener listener;
    circle_progress circleProgress;
    TextView serverCountryView;
    TextView serverNameView;
    ListView serverListView;
    View waveView1;
    View waveView2;
    ImageView serverFlagView;
    Animation pulseAnim;
    Animation slideDownAnim;
    Animation slideUpAnim;
    Animation slideDownAnim2;
    Animation slideUpAnim2;
    Animation waveAnim;
    Animation waveAnim2;
    Button btnTcp;
    Button btnUdp;
    Button btnIcmp;
    Button btnHttp;
    Button connectButton;
    Button statusButton;
    LinearLayout bottomContainer;
    private Toast mCurrentToast;
    boolean darkMode = true;
    // 0 disconnected, 1 connecting, 2 connected, 3 disconnecting, -1 unknown
    public int connectionState = -1;
    /**
     * Result of the last ensureVpnPrepared call; static, so it outlives this instance.
     */
    public static boolean vpnPrepared = false;
    Messenger serviceMessenger = null;
    /**
     * Given to the service as replyTo on registration and with each command, so replies reach
     * IncomingHandler.
     */
    final Messenger replyMessenger = new Messenger(new IncomingHandler());
    /**
     * Set only after the register message is sent. sendToService and unbindFromService use it to
     * decide whether to talk to the service.
     */
    boolean serviceBound = false;
    /**
     * Set when the user starts a connection from here, so auto-minimize only closes the activity
     * after a connect the user pressed.
     */
    private boolean connectRequested = false;
    private Toast defaultToast;
    private ProgressBar progressBar;

    /**
     * Shows text in a Toast, canceling any existing toast.
     */
    void showToast(Context context, String text) {
        // The previous toast is cancelled first, so rapid messages replace each other instead of
        // queueing. Any failure is ignored.
        try {
            if (mCurrentToast != null)
                mCurrentToast.cancel();
            mCurrentToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            mCurrentToast.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Toggles between server list and bottom controls with animation.
     */
    public void showServerList(boolean show) {
        // INVISIBLE keeps each view's space in the layout while the other one slides in.
        if (show) {
            // Show server list
            slideUpAnim.setDuration(600);
            serverListView.startAnimation(slideUpAnim);
            slideDownAnim.setDuration(300);
            bottomContainer.startAnimation(slideDownAnim);
            serverListView.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.INVISIBLE);
            // setSelection is only called for an index in range, e.g. a saved index of 12 is
            // skipped when the list has 10 rows.
            if (selectedServerIndex < serverListView.getCount()) {
                serverListView.setSelection(selectedServerIndex);
            }
            serverListView.requestFocus();
            // The status message is slid up and hidden only while disconnected; during a
            // connection it stays.
            if (statusButton.isShown() && connectionState == 0) {
                statusButton.startAnimation(slideUpAnim2);
                statusButton.setVisibility(View.GONE);
            }
        } else {
            // Show bottom controls
            slideDownAnim.setDuration(600);
            serverListView.startAnimation(slideDownAnim);
            slideUpAnim.setDuration(1000);
            bottomContainer.startAnimation(slideUpAnim);
            serverListView.setVisibility(View.INVISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
            // Focus moves to the connect button for keyboard and remote navigation.
            connectButton.requestFocus();
        }
    }

    private View.OnClickListener protocolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            protocol = (Integer) button.getTag();
            applyTheme();
            switch (connectionState) {
                case 1:
                case 2:
                    Log.d("MainUI", "Sending SIGNAL_RECONNECT");
                    sendToService("#RECONNECT:" +
                            String.valueOf(protocol) + serverAddress);
                    break;
            }
        }
    };

    /**
     * Prepares VPN service, prompting user if needed.
     */
    public boolean ensureVpnPrepared() {
        // VpnService needs API 14 or later, so older devices are treated as prepared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.i("MainUI", "Checking if VpnService is prepared...");
            try {
                // prepare returns an Intent when the user has not yet approved this app as the
                // VPN. The consent screen is then launched and false is returned, so the connect
                // click goes no further.
                Intent intent = VpnService.prepare(getContext());
                if (intent != null) {
                    Log.i("MainUI", "VPN Service not yet prepared!");
                    startActivityForResult(intent, 0);
                    vpnPrepared = false;
                } else {
                    Log.i("MainUI", "VPN Service is ready...");
                    vpnPrepared = true;
                }
            } catch (ActivityNotFoundException e) {
                vpnPrepared = false;
                DeviceUtils.showToast(getText(R.string.no_vpn_support_log).toString(), defaultToast);
                Log.e("MainUI", "Cannot show VPN prepare dialog!", e);
            } catch (Exception e) {
                vpnPrepared = false;
                Log.e("MainUI", "Cannot prepare VpnService API!", e);
            }
        } else {
            vpnPrepared = true;
        }
        return vpnPrepared;
    }

    /**
     * Starts background IP check task.
     */
    public void startIpCheck() {
        // The activity's progress bar doubles as a busy flag: while it is shown, a second IP or
        // update check is refused. Each task's onPostExecute, or onStop, hides it again.
        if (progressBar.isShown()) {
            showToast(requireActivity(), getText(R.string.droidvpn_busy).toString());
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        showToast(requireActivity(), getText(R.string.checking_ip).toString());
        // Kept in a field so onDestroy can cancel it. executeOnExecutor uses the shared thread
        // pool instead of AsyncTask's serial default.
        mCheckIpTask = new CheckIpTask(this);
        mCheckIpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts background update check task, showing a progress bar and the pop-up message.
     */
    public void startUpdateCheck() {
        if (progressBar.isShown()) {
            showToast(requireActivity(), getText(R.string.droidvpn_busy).toString());
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        showToast(requireActivity(), getText(R.string.updating_server_list).toString());
        // Follows the same busy rule as startIpCheck. checkUpdateIfStale also calls this, so an
        // automatic check on connect shows the busy toast if an IP check is still running.
        mCheckUpdatesTask = new CheckUpdatesTask(this);
        mCheckUpdatesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels the current toast, if any.
     */
    void cancelToast() {
        if (mCurrentToast != null) {
            mCurrentToast.cancel();
        }
    }

    /**
     * Checks if server list is visible.
     */
    public boolean isServerListShown() {
        // isShown also requires every ancestor to be visible, so it is false while the fragment's
        // view is detached.
        return serverListView.isShown();
    }

    /**
     * Attaches fragment to activity, requiring ServerListListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails for a host that does not implement ServerListListener, and attaching is
        // refused with a ClassCastException.
        try {
            listener = (ServerListListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnServerListShown");
        }
    }

    /**
     * Initializes fragment, checking TV and night mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Television mode sets the static nightMode, so it holds for every later instance in the
        // process.
        UiModeManager uiModeManager = (UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            nightMode = true;
        }
        int currentNightMode = AppCompatDelegate.getDefaultNightMode();
        // darkMode follows the app-wide default night mode or TV mode. MODE_NIGHT_FOLLOW_SYSTEM
        // and the other modes count as light here.
        if ((currentNightMode == AppCompatDelegate.MODE_NIGHT_YES) || nightMode) {
            darkMode = true;
        } else {
            darkMode = false;
        }
        setHasOptionsMenu(true);
    }

    /**
     * Creates the fragment's view.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_gui_fragment, container, false);
        // A single reusable toast on the application context, which DeviceUtils.showToast fills
        // for most messages.
        defaultToast = Toast.makeText(requireActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);
        dialog = new AlertDialog.Builder(getActivity()).create();
        // The progress bar belongs to the host activity's layout, not to this fragment's view.
        progressBar = getActivity().findViewById(R.id.progressBar);
        circleProgress = view.findViewById(R.id.circle);

        serverListView = view.findViewById(R.id.server_listview);
        serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click stores the new choice and hides the list. Only while connecting or
                // connected does it reconnect, and only if the choice yields a different address.
                // While disconnected, the next connect() uses the choice.
                selectedServerIndex = position;
                synchronized (serverLock) {
                    selectedServerName = serverNames.get(position);
                }
                updateSelectedServerUi();
                showServerList(false);
                listener.onServerListToggled(false);
                // For the random entry, pickServerAddress draws a new server and address on each
                // call and sets randomServerIndex. A fixed server reconnects only when the drawn
                // address differs from the current one.
                String ip = pickServerAddress();
                if (!serverAddress.equals(ip)) {
                    switch (connectionState) {
                        case 2:
                        case 1:
                            serverAddress = ip;
                            Log.d("MainUI", "Sending SIGNAL_RECONNECT");
                            sendToService("#RECONNECT:" +
                                    String.valueOf(protocol) + serverAddress);
                            break;
                    }
                } else {
                    // Same address with the random entry selected: the header is refreshed to show
                    // which server the random pick used.
                    if (selectedServerIndex == 0) {
                        updateRandomServerUi();
                    }
                }
            }
        });
        serverListView.setItemsCanFocus(true);

        View serverSelector = view.findViewById(R.id.ServerSelector);
        serverSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int size;
                    synchronized (serverLock) {
                        // The size is read under the lock. A size of 1 or less means only the
                        // random placeholder exists, so the list is not opened.
                        size = serverNames.size();
                    }
                    if ((size <= 1)) {
                        DeviceUtils.showToast("Server list database is not loaded!", defaultToast);
                    } else {
                        showServerList(true);
                        listener.onServerListToggled(true);
                    }
                } catch (Exception e) {
                    Log.e("MainUI", "onServerSelectorClick() Cannot show server list", e);
                }
            }
        });

        waveView1 = view.findViewById(R.id.wave1);
        waveView2 = view.findViewById(R.id.wave2);
        serverFlagView = view.findViewById(R.id.ServerFlag);

        serverNameView = view.findViewById(R.id.server_name);
        serverCountryView = view.findViewById(R.id.server_country);
        btnUdp = view.findViewById(R.id.btnUDP);
        btnTcp = view.findViewById(R.id.btnTCP);
        btnIcmp = view.findViewById(R.id.btnICMP);
        btnHttp = view.findViewById(R.id.btnHTTP);
        statusButton = view.findViewById(R.id.btnStatus);
        statusButton.setTag(0);
        // In TV mode the buttons lose their press elevation animation, and the selector gets the
        // dark rounded background with 20 pixel top and bottom margins.
        if (nightMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btnUdp.setStateListAnimator(null);
                btnTcp.setStateListAnimator(null);
                btnIcmp.setStateListAnimator(null);
                btnHttp.setStateListAnimator(null);
                statusButton.setStateListAnimator(null);
            }
            serverSelector.setBackgroundResource(R.drawable.rounded_button_inactive_dark);
            ((ViewGroup.MarginLayoutParams) serverSelector.getLayoutParams()).setMargins(0, 20, 0, 20);
        }

        // These tags are the protocol numbers read by protocolClickListener and applyTheme.
        btnUdp.setTag(1);
        btnTcp.setTag(2);
        btnIcmp.setTag(3);
        btnHttp.setTag(4);
        btnUdp.setOnClickListener(protocolClickListener);
        btnTcp.setOnClickListener(protocolClickListener);
        btnIcmp.setOnClickListener(protocolClickListener);
        btnHttp.setOnClickListener(protocolClickListener);
        connectButton = view.findViewById(R.id.connect_button);
        bottomContainer = view.findViewById(R.id.bottom_container);

        // Load animations
        slideUpAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top);
        slideDownAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom);
        slideUpAnim2 = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top2);
        slideDownAnim2 = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom2);
        pulseAnim = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
        waveAnim = AnimationUtils.loadAnimation(getContext(), R.anim.wave);
        waveAnim2 = AnimationUtils.loadAnimation(getContext(), R.anim.wave);

        // Setup connect button on click listener
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // States 1, 2 and 3 all stop the connection. In state -1, before the service has
                // reported, a click does nothing.
                switch (connectionState) {
                    case 2:
                    case 1:
                    case 3:
                        sendToService("#DISCONNECT");
                        break;
                    case 0:
                        // When a loaded config has an empty username or the literal "Username",
                        // the user is sent to AccountActivity and no connection is tried.
                        ConfigManager.getInstance();
                        if (ConfigManager.isLoaded() &&
                                (ConfigManager.username.length() == 0 || ConfigManager.username.equalsIgnoreCase("Username"))) {
                            Intent intent = new Intent(getActivity(), AccountActivity.class);
                            startActivity(intent);
                            return;
                        }
                        // A connection starts only when VPN consent is already in place; otherwise
                        // ensureVpnPrepared opens the consent screen and this click ends.
                        if (ensureVpnPrepared()) {
                            connectRequested = true;
                            connect();
                        }
                        break;
                }
            }
        });

        // Setup status button on click listener
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button b = (Button) view;
                // Tag 1 (error) opens a troubleshooting page and any other tag an info page. Both
                // pages are keyed by a slug of the visible text from DeviceUtils.toSlug.
                int status = (Integer) b.getTag();
                if (status == 1) {
                    openUrl("https://vpn-vendor.example/troubleshoot/" +
                            DeviceUtils.toSlug(b.getText().toString()));
                } else {
                    openUrl("https://vpn-vendor.example/wiki/info/" +
                            DeviceUtils.toSlug(b.getText().toString()));
                }
                // After a click the message is dismissed while disconnected; during a connection
                // it stays visible.
                if (view.isShown() && connectionState == 0) {
                    view.startAnimation(slideUpAnim2);
                    view.setVisibility(View.GONE);
                }
            }
        });
        return view;
    }

    /**
     * Cleans up dialogs and tasks when fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MainUI", "onDestroy()");
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // cancel(true) interrupts the worker thread, and a cancelled AsyncTask never runs
        // onPostExecute, so no task result reaches the destroyed fragment.
        if (mCheckIpTask != null && !mCheckIpTask.isCancelled()) {
            mCheckIpTask.cancel(true);
        }
        if (mCheckUpdatesTask != null && !mCheckUpdatesTask.isCancelled()) {
            mCheckUpdatesTask.cancel(true);
        }
    }

    /**
     * Handles permission request results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 111 is handled. A grant is just logged; a denial or an empty result
        // shows a toast.
        if (requestCode == 111) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("MainUI", "DroidVPN Call permission granted");
            } else {
                showToast(requireActivity(), "Please allow permission to start VPN");
            }
        }
    }

    /**
     * Manages lifecycle when fragment is paused, saving preferences and UI state.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("MainUI", "onPause()");
        // The bottom controls slide out and stay INVISIBLE. After resume, showBottomContainer
        // slides them back in when the state updates.
        slideDownAnim.setDuration(300);
        bottomContainer.startAnimation(slideDownAnim);
        bottomContainer.setVisibility(View.INVISIBLE);

        // The protocol and server choice are saved on every pause. onStart reads them back only
        // when the static state looks unloaded, e.g. after the process restarts.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
        prefs.putInt("int_conn_protocol", protocol);
        prefs.putInt("int_selected_server", selectedServerIndex);
        prefs.putString("str_selected_server", selectedServerName);
        prefs.putInt("int_random_selected_server", randomServerIndex);
        prefs.apply();
    }

    /**
     * Resets the connection UI and asks the engine for its state when fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("MainUI", "onResume()");
        // State -1 shows the loading label and gray waves until the service answers the stat
        // request. If the service is not bound yet the request is dropped, and onServiceConnected
        // sends it again after registering.
        connectionState = -1;
        updateConnectionUi(connectionState);
        sendToService("#SIGNAL_ENGINE_STAT");
    }

    /**
     * Initializes service and loads server list on fragment start.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d("MainUI", "onStart()");
        // bindToService uses this application context, so it must be set first.
        appContext = getActivity().getApplicationContext();
        bindToService();
        mIsActive.set(true);
        // Created on the UI thread so the loader thread can hand its result back: message 0 means
        // loaded or nothing to reload, 1 means loading failed. In both cases, while still active,
        // the adapter, theme and selected server are refreshed and a stale-update check runs.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                try {
                    if (mIsActive.get()) {
                        Log.i("MainUI", "Finishing thread on onStart()");
                        if (message.what == 1) {
                            DeviceUtils.showToast("Failed to load server list database!", defaultToast);
                        }
                        refreshServerAdapter();
                        applyTheme();
                        updateSelectedServerUi();
                        checkUpdateIfStale();
                    }
                } catch (Exception e) {
                    Log.e("MainUI", "onStart()!", e);
                }
                return true;
            }
        });
        // Run file operations in the background
        Thread thread = new Thread() {
            @Override
            public void run() {
                // baseDir ends with a separator, and every server.db path is built from it.
                baseDir = getActivity().getFilesDir().getAbsolutePath() + File.separator;
                Log.d("MainUI", "basedir: " + baseDir);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                autoMinimize = prefs.getBoolean("bool_auto_minimize", false);
                lastDbUpdate = prefs.getInt("int_last_db_update", 0);
                // Static state survives fragment recreation in the same process. Settings and the
                // database are therefore reloaded only when the protocol is unset or no real
                // server is listed. The mIsActive checks stop the work if onStop has already run.
                if (protocol < 1 || serverNames.size() <= 1) {
                    if (!mIsActive.get()) return;
                    protocol = prefs.getInt("int_conn_protocol", 1);
                    selectedServerIndex = prefs.getInt("int_selected_server", 0);
                    selectedServerName = prefs.getString("str_selected_server",
                            "Random Server");
                    randomServerIndex = prefs.getInt("int_random_selected_server", 0);
                    if (!mIsActive.get()) return;
                    if (!loadServerList()) {
                        handler.sendEmptyMessage(1);
                        return;
                    }
                }
                handler.sendEmptyMessage(0);
            }
        };
        thread.start();
    }

    /**
     * Cleans up UI and service bindings when fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Cleared first so loader threads, handlers and tasks stop touching the UI before the
        // service is unbound.
        mIsActive.set(false);
        Log.d("MainUI", "onStop()");
        unbindFromService();
        // A still-running task would otherwise leave the progress bar shown, and with it the busy
        // flag that blocks new checks.
        if (progressBar != null && progressBar.isShown()) {
            progressBar.setVisibility(View.GONE);
        }
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Configures view after creation.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void openUrl(final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            DeviceUtils.showToast(getText(R.string.failed_urlopen).toString() + "\n\nURL: " + url, defaultToast);
        }
    }

    /**
     * Walks a database file in the same record format that loadServerList reads, stores nothing,
     * and returns false at the first truncated record. Each record is two country-code bytes, a
     * name ending at ':', four address bytes, then optional '+' and '#' extensions that end at '&'
     * or at end of file.
     */
    private boolean testServerDb(String filename) {
        Log.d("MainUI", "Testing server list...");
        InputStream inputStream;
        byte[] buffer = new byte[2];
        byte[] ipBytes = new byte[4];
        int n;
        StringBuilder countryCode = new StringBuilder();
        StringBuilder ipAddress = new StringBuilder();
        try {
            if (!DeviceUtils.fileExists(filename)) {
                Log.e("MainUI", "TestServerDB: File does not exist");
                return false;
            }
            if (DeviceUtils.getFileSize(filename) <= 0) {
                Log.e("MainUI", "TestServerDB: Database is empty!");
                return false;
            } else {
                inputStream = new FileInputStream(new File(filename));
            }
            // A record must start with exactly two bytes, so a lone trailing byte marks the file
            // corrupt.
            while ((n = inputStream.read(buffer)) != -1) {
                if (n != 2) {
                    Log.e("MainUI", "TestServerDB: Missing two bytes of CC means corrupted DB");
                    return false;
                }
                countryCode.setLength(0);
                // The name is read one byte per char, so only single-byte characters come through
                // intact. End of file here is caught by the address read below.
                while ((n = inputStream.read()) != -1) {
                    char ch = (char) n;
                    if (ch == ':')
                        break;
                    else
                        countryCode.append(ch);
                }
                ipAddress.setLength(0);
                if ((n = inputStream.read(ipBytes)) != -1) {
                    if (n != 4) {
                        Log.e("MainUI", "TestServerDB: Didnt read 4 bytes of IP means corrupted DB");
                        return false;
                    } else {
                        ipAddress.append(Integer.toString(ipBytes[0] & 0xFF));
                        ipAddress.append(".");
                        ipAddress.append(Integer.toString(ipBytes[1] & 0xFF));
                        ipAddress.append(".");
                        ipAddress.append(Integer.toString(ipBytes[2] & 0xFF));
                        ipAddress.append(".");
                        ipAddress.append(Integer.toString(ipBytes[3] & 0xFF));
                        // Bytes other than '+', '#' and '&' after the address are skipped without
                        // error.
                        while ((n = inputStream.read()) != -1) {
                            final char ch = (char) n;
                            if (ch == '+') {
                                // Range of consecutive addresses following the base one
                                if ((n = inputStream.read()) != -1) {
                                    for (int i = 0; i < n; i++) {
                                        ipAddress.append(":");
                                        ipAddress.append(Integer.toString(ipBytes[0] & 0xFF));
                                        ipAddress.append(".");
                                        ipAddress.append(Integer.toString(ipBytes[1] & 0xFF));
                                        ipAddress.append(".");
                                        ipAddress.append(Integer.toString(ipBytes[2] & 0xFF));
                                        ipAddress.append(".");
                                        ipAddress.append(Integer.toString((ipBytes[3] + i + 1) & 0xFF));
                                    }
                                } else {
                                    Log.e("MainUI",
                                            "TestServerDB: End of file possible corrupted DB");
                                    return false;
                                }
                            } else if (ch == '#') {
                                // Another explicit address
                                if ((n = inputStream.read(ipBytes)) != -1) {
                                    // '#' must be followed by a full four-byte address. The
                                    // address replaces ipBytes, so a later '+' counts from it
                                    // rather than from the first address.
                                    if (n == 4) {
                                        ipAddress.append(":");
                                        ipAddress.append(Integer.toString(ipBytes[0] & 0xFF));
                                        ipAddress.append(".");
                                        ipAddress.append(Integer.toString(ipBytes[1] & 0xFF));
                                        ipAddress.append(".");
                                        ipAddress.append(Integer.toString(ipBytes[2] & 0xFF));
                                        ipAddress.append(".");
                                        ipAddress.append(Integer.toString(ipBytes[3] & 0xFF));
                                    } else {
                                        Log.e("MainUI",
                                                "TestServerDB: Didnt read 4 bytes of IP(2) means corrupted DB");
                                        return false;
                                    }
                                } else {
                                    Log.e("MainUI",
                                            "TestServerDB: Returned EOF means corrupted db");
                                    return false;
                                }
                            } else if (ch == '&') {
                                break;
                            }
                        }
                    }
                } else {
                    Log.e("MainUI", "TestServerDB: End of file[NoIP] means corrupted DB");
                    return false;
                }
            }
            // Reached only after the whole file has parsed.
            inputStream.close();
        } catch (final FileNotFoundException e) {
            Log.e("MainUI", "File not found: " + e.toString());
            return false;
        } catch (final IOException e) {
            Log.e("MainUI", "Can not read file: " + e.toString());
            return false;
        }
        Log.d("MainUI", "Server list is valid");
        return true;
    }

    /**
     * Case-insensitive linear search that returns the first match or -1. Java monitors are
     * reentrant, so callers already holding serverLock, such as updateSelectedServerUi, can call
     * it.
     */
    private int indexOfServer(final String name) {
        synchronized (serverLock) {
            for (int i = 0; i < serverNames.size(); i++) {
                if (serverNames.get(i).equalsIgnoreCase(name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void updateConnectionUi(int state) {
        // Start times are reset on each update, and the second wave starts one second after the
        // first, so the two rings are staggered.
        pulseAnim.setStartTime(AnimationUtils.currentAnimationTimeMillis());
        waveAnim.setStartTime(AnimationUtils.currentAnimationTimeMillis());
        waveAnim2.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 1000);
        waveView1.clearAnimation();
        waveView2.clearAnimation();
        // 1 connecting: purple and gray waves and a status text. 2 connected: status hidden and
        // the ring swept to 360. 3 disconnecting falls through into the gray waves of -1. 0
        // disconnected: ring back to 0 and a single pulse.
        switch (state) {
            case 1: {
                if (!statusButton.isShown()) {
                    statusButton.startAnimation(slideDownAnim2);
                    statusButton.setVisibility(View.VISIBLE);
                }
                statusButton.setText(R.string.connecting_vpn);
                connectButton.setText(R.string.stop);
                waveView1.setBackgroundResource(R.drawable.circle_purple);
                waveView2.setBackgroundResource(R.drawable.circle_gray);
                waveView1.setAnimation(waveAnim);
                waveView2.setAnimation(waveAnim2);
                showBottomContainer();
                // With the random entry selected, the header shows the server the random pick
                // chose.
                if (selectedServerIndex == 0) {
                    updateRandomServerUi();
                }
                break;
            }
            case 2: {
                if (statusButton.isShown()) {
                    statusButton.startAnimation(slideUpAnim2);
                    statusButton.setVisibility(View.GONE);

                }
                connectButton.setText(R.string.stop);
                Animation an = new AngleAnimation(circleProgress, 360);
                an.setDuration(600);
                circleProgress.startAnimation(an);
                showBottomContainer();
                if (selectedServerIndex == 0) {
                    updateRandomServerUi();
                }
                // Reaching the connected state also runs the weekly update check.
                checkUpdateIfStale();

                Log.i("MainUI", "Checking auto_minimize = " + autoMinimize);
                // The activity closes itself only when the user pressed connect here,
                // auto-minimize is on in settings, and at least one update check has been
                // recorded.
                if (connectRequested && autoMinimize && lastDbUpdate > 0) {
                    try {
                        DeviceUtils.showToast(getText(R.string.vpn_connected).toString(), defaultToast);
                        getActivity().finish();
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            case 3: {
                if (!statusButton.isShown()) {
                    statusButton.startAnimation(slideDownAnim2);
                    statusButton.setVisibility(View.VISIBLE);
                }
                statusButton.setText(R.string.disconnecting_vpn);
                connectButton.setText(R.string.stop);
            }
            // Fallthrough
            case -1: // Unknown state
                // The loading text is set only for the unknown state; the disconnecting state
                // keeps the stop label set above.
                if (state == -1) {
                    connectButton.setText(R.string.loading);
                }
                waveView1.setBackgroundResource(R.drawable.circle_gray);
                waveView2.setBackgroundResource(R.drawable.circle_gray);
                waveView1.setAnimation(waveAnim);
                waveView2.setAnimation(waveAnim2);
                break;
            case 0: {
                // An info message that is still showing is dismissed. Otherwise, when the button
                // is blank and the service has a last error, that error is shown with tag 1, so a
                // click opens the troubleshooting page.
                if ((int) statusButton.getTag() == 0 && statusButton.getVisibility() == View.VISIBLE) {
                    statusButton.startAnimation(slideUpAnim2);
                    statusButton.setVisibility(View.GONE);
                } else if (statusButton.getText().length() == 0 && DroidVPNService.getLastError().length() > 0) {
                    statusButton.setText(DroidVPNService.getLastError());
                    statusButton.setTag(1);
                    statusButton.startAnimation(slideDownAnim2);
                    statusButton.setVisibility(View.VISIBLE);
                }
                connectButton.setText(R.string.start);
                Animation an = new AngleAnimation(circleProgress, 0);
                an.setDuration(600);
                circleProgress.startAnimation(an);
                waveView1.setBackgroundResource(R.drawable.circle_gray);
                waveView1.setAnimation(pulseAnim);
                showBottomContainer();
                // Restores the chosen server in the header, which may have shown a random pick
                // while connected.
                updateSelectedServerUi();
                break;
            }
        }
    }

    // Service communication methods
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Registering with what 1 and replyTo lets the service push texts and state changes back.
        // serviceBound is set only if that send succeeds, and the stat request then asks for the
        // current state.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);
            Log.d("MainUI", "Connected to service!");
            try {
                // Register this UI as a client of the service
                Message msg = Message.obtain(null, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
                serviceBound = true;
            } catch (RemoteException e) {
                Log.e("MainUI", "Failed to start and bind to service!", e);
            }
            sendToService("#SIGNAL_ENGINE_STAT");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // serviceMessenger is left as is, but with the flag cleared sendToService drops
            // messages until the next connection.
            serviceBound = false;
            Log.d("MainUI", "Disconnected to service!");
        }
    };

    private void sendToService(String data) {
        // Commands go out as what 3 with the text under "DATA". When not bound they are dropped,
        // not queued.
        if (serviceBound && serviceMessenger != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("DATA", data);
                Message msg = Message.obtain(null, 3);
                msg.setData(bundle);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("MainUI", "Failed to send message to service", e);
            }
        }
    }

    private void checkUpdateIfStale() {
        // Checks for updates when the last one is more than a week old
        if (lastDbUpdate < (System.currentTimeMillis() / 1000) - 604800L) {
            // With lastDbUpdate at 0 the check always runs; a stamp eight days old triggers it,
            // one six days old does not.
            startUpdateCheck();
        }
    }

    /**
     * Loads a new server database and updates the UI if successful.
     */
    private void loadNewServerDb() {
        // Reloads the lists on a worker thread and reports back through a handler made on the
        // calling UI thread. Both sides stop if the fragment is no longer active.
        Log.v("MainUI", "Loading new server.db...");
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                try {
                    if (mIsActive.get()) {
                        // On failure, the bundled server.db from the assets is copied into
                        // baseDir. The in-memory lists stay as loadServerList left them.
                        if (message.what == 1) {
                            DeviceUtils.showToast("Failed to load new server.db!", defaultToast);
                            DeviceUtils.copyAssetFile("server.db", "", baseDir, getActivity());
                            return true;
                        }
                        // A new adapter is built from the reloaded lists; the selected-server
                        // header is not refreshed here.
                        refreshServerAdapter();
                        Log.v("MainUI", "New server.db loaded");
                        DeviceUtils.showToast("Server list updated!", defaultToast);
                    }
                } catch (Exception e) {
                    Log.e("MainUI", "onStart()!", e);
                }
                return true;
            }
        });
        // Run file operations in the background
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (mIsActive.get()) {
                    if (loadServerList()) {
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Loads the server list from the database into memory, handling new or old database files.
     */
    private boolean loadServerList() {
        // Promotes a downloaded new.server.db if it validates, deletes an invalid server.db, and
        // restores the bundled copy when none is left. It then parses server.db into the parallel
        // lists. It returns false on any read error or truncated record, and the lists keep what
        // was added so far.
        Log.d("MainUI", "Loading server list...");
        // A size of -1 leads to the file being touched. newDb stays -1 for this run, so the
        // old-database branch below is taken.
        long newDb = DeviceUtils.getFileSize(baseDir + "new.server.db");
        if (newDb == -1) {
            DeviceUtils.touchFile(baseDir + "new.server.db");
        }
        if (newDb > 0) {
            Log.d("MainUI", "New server database found!");
            // A valid download replaces server.db, and an empty new.server.db is left behind, so
            // the next load sees size 0 and skips promotion. An invalid download is left in place
            // and server.db stays in use.
            if (testServerDb(baseDir + "new.server.db")) {
                DeviceUtils.deleteFile(baseDir + "server.db");
                DeviceUtils.renameFile(baseDir + "new.server.db",
                        baseDir + "server.db");
                DeviceUtils.touchFile(baseDir + "new.server.db");
            }
        } else {
            if (DeviceUtils.fileExists(baseDir + "server.db")) {
                // A corrupt existing database is deleted, so the bundled copy is restored further
                // down.
                if (!testServerDb(baseDir + "server.db")) {
                    Log.d("MainUI", "Invalid old server database");
                    DeviceUtils.deleteFile(baseDir + "server.db");
                }
            } else {
                Log.e("MainUI",
                        "ServerDB Does not exist: " + baseDir + "server.db");
            }
        }

        InputStream inputStream;
        byte[] buffer = new byte[2];
        byte[] ipBytes = new byte[4];
        String countryCode = "xx";
        int resId;
        int n;
        StringBuilder sb = new StringBuilder();
        StringBuilder ipAddress = new StringBuilder();

        try {
            Log.d("MainUI", "Start loading DB");
            // Clearing and every add run under the lock, and each record's six adds come after all
            // of its early returns, so the lists always have equal lengths. Index 0 is the random
            // placeholder with IP "0" and country code "??".
            synchronized (serverLock) {
                serverNames.clear();
                serverCountries.clear();
                serverFlags.clear();
                pingTimes.clear();
                countryCodes.clear();
                serverIps.clear();
                serverNames.add(getText(R.string.random_server).toString());
                serverCountries.add(getText(R.string.random_server_desc).toString());
                serverFlags.add(R.drawable.flag_xx);
                pingTimes.add("");
                countryCodes.add("??");
                serverIps.add("0");
                if (!DeviceUtils.fileExists(baseDir + "server.db")) {
                    Log.e("MainUI", "Saving default ServerDB: " + baseDir +
                            "server.db");
                    DeviceUtils.copyAssetFile("server.db", "", baseDir,
                            getActivity());
                }

                inputStream = new FileInputStream(new File(baseDir +
                        "server.db"));

                // Same record layout as testServerDb: the country code comes from the first two
                // bytes, the name from the bytes up to ':'.
                while ((n = inputStream.read(buffer)) != -1) {
                    if (n != 2) return false;
                    sb.setLength(0);
                    while ((n = inputStream.read()) != -1) {
                        final char ch = (char) n;
                        if (ch == ':') {
                            break;
                        } else
                            sb.append(ch);
                    }
                    ipAddress.setLength(0);
                    if ((n = inputStream.read(ipBytes)) != -1) {
                        if (n != 4)
                            return false;
                        ipAddress.append(Integer.toString(ipBytes[0] & 0xFF));
                        ipAddress.append(".");
                        ipAddress.append(Integer.toString(ipBytes[1] & 0xFF));
                        ipAddress.append(".");
                        ipAddress.append(Integer.toString(ipBytes[2] & 0xFF));
                        ipAddress.append(".");
                        ipAddress.append(Integer.toString(ipBytes[3] & 0xFF));
                        while ((n = inputStream.read()) != -1) {
                            final char ch = (char) n;
                            if (ch == '+') {
                                if ((n = inputStream.read()) != -1) {
                                    for (int i = 0; i < n; i++) {
                                        ipAddress.append(":");
                                        ipAddress.append(Integer.toString(ipBytes[0] & 0xFF));
                                        ipAddress.append(".");
                                        ipAddress.append(Integer.toString(ipBytes[1] & 0xFF));
                                        ipAddress.append(".");
                                        ipAddress.append(Integer.toString(ipBytes[2] & 0xFF));
                                        ipAddress.append(".");
                                        ipAddress.append(Integer.toString((ipBytes[3] + i + 1) & 0xFF));
                                    }

                                } else {
                                    return false;
                                }
                            } else if (ch == '#') {
                                if ((n = inputStream.read(ipBytes)) != -1) {
                                    if (n == 4) {
                                        ipAddress.append(":");
                                        ipAddress.append(Integer.toString(ipBytes[0] & 0xFF));
                                        ipAddress.append(".");
                                        ipAddress.append(Integer.toString(ipBytes[1] & 0xFF));
                                        ipAddress.append(".");
                                        ipAddress.append(Integer.toString(ipBytes[2] & 0xFF));
                                        ipAddress.append(".");
                                        ipAddress.append(Integer.toString(ipBytes[3] & 0xFF));
                                    } else {
                                        return false;
                                    }
                                } else {
                                    return false;
                                }
                            } else if (ch == '&') {
                                break;
                            }
                        }
                    } else {
                        return false;
                    }
                    // The two code bytes name a drawable, e.g. "de" looks up flag_de. A missing
                    // drawable falls back to flag_xx.
                    countryCode = "" + (char) buffer[0] + (char) buffer[1];
                    resId = this.getResources().getIdentifier("flag_" + countryCode, "drawable",
                            getActivity().getPackageName());
                    if (resId != 0) {
                        serverFlags.add(resId);
                    } else {
                        serverFlags.add(R.drawable.flag_xx);
                    }
                    // Each record adds one entry to all six lists in the same order, which keeps
                    // the shared index valid.
                    serverCountries.add(DeviceUtils.countryCodeToName(countryCode));
                    serverNames.add(sb.toString());
                    countryCodes.add(countryCode);
                    serverIps.add(ipAddress.toString());
                    pingTimes.add("");
                }
                inputStream.close();
            }
        } catch (final FileNotFoundException e) {
            Log.e("MainUI", "File not found: " + e.toString());
            return false;
        } catch (final IOException e) {
            Log.e("MainUI", "Can not read file: " + e.toString());
            return false;
        }
        // Done only when old.server.db is absent: the current database is copied there, and
        // DeviceUtils.writeToFile then writes a hex digest of the device's Android ID to that
        // copy. Any failure is ignored and does not change the result.
        if (!DeviceUtils.fileExists(baseDir + "old.server.db")) {
            try {
                File srcDb = new File(baseDir + "server.db");
                File dstFile = new File(baseDir + "old.server.db");
                DeviceUtils.copyFile(srcDb, dstFile);
                DeviceUtils.writeToFile(DeviceUtils.digestHex(DeviceUtils.getAndroidId(appContext)), dstFile);
            } catch (Exception ignored) {
            }
        }

        return true;
    }

    /**
     * Reconciles the saved name and index with the current list, preferring the name, then shows
     * that entry's country, name and flag in the header.
     */
    private void updateSelectedServerUi() {
        synchronized (serverLock) {
            if (serverNames.size() == 0) {
                return;
            }
            Log.d("MainUI", "Updating selected server in UI: " + selectedServerName);
            int idx = indexOfServer(selectedServerName);
            // A name no longer listed takes the name of the entry now at the saved index, but only
            // when that index is below the last position. At exactly the last position, that entry
            // is shown and the old name is kept. An index past the end is reset to the random
            // entry just below.
            if (idx == -1) {
                if (selectedServerIndex < serverNames.size() - 1) {
                    Log.d("MainUI", "Selected server " + selectedServerName +
                            "(" + selectedServerIndex + ") is no longer listed");
                    selectedServerName = serverNames.get(selectedServerIndex);
                    Log.d("MainUI", "Switching server to (" + selectedServerName + ")");
                }
            } else {
                // A name found at a new position moves the index there, e.g. from 5 to 7 after a
                // list update shifted it.
                if (idx != selectedServerIndex) {
                    Log.d("MainUI", "Updating index of server " + selectedServerName +
                            " " + selectedServerIndex + " to " + idx);
                    selectedServerIndex = idx;
                }
            }
            if (selectedServerIndex > serverNames.size() - 1) {
                selectedServerIndex = 0;
                selectedServerName = "Random Server";
            }
            // The header always shows the entry at the final index, including the random
            // placeholder at 0.
            serverCountryView.setText(serverCountries.get(selectedServerIndex));
            serverNameView.setText(serverNames.get(selectedServerIndex));
            serverFlagView.setImageResource(serverFlags.get(selectedServerIndex));
        }
    }

    /**
     * Rebuilds the row maps from the parallel lists and installs a new adapter. setAdapter must
     * run on the UI thread, and both callers reach this from handlers made there.
     */
    private void refreshServerAdapter() {
        synchronized (serverLock) {
            serverEntries.clear();
            int nl = serverNames.size();
            for (int i = 0; i < nl; i++) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("server_name", serverNames.get(i));
                map.put("server_country", serverCountries.get(i));
                map.put("server_flag", serverFlags.get(i));
                map.put("ping_time", pingTimes.get(i));
                serverEntries.add(map);
            }

            ServerListAdapter adapter;
            adapter = new ServerListAdapter(getActivity(), R.layout.serverlist_entry, serverEntries);
            serverListView.setAdapter(adapter);
        }
    }

    private void showBottomContainer() {
        // Only INVISIBLE, as set by onPause and showServerList(true), triggers the slide. A
        // visible container is left alone, so repeated state updates do not replay the animation.
        if (bottomContainer.getVisibility() == View.INVISIBLE) {
            slideUpAnim.setDuration(1000);
            bottomContainer.startAnimation(slideUpAnim);
            bottomContainer.setVisibility(View.VISIBLE);
        }
    }

    private void updateRandomServerUi() {
        synchronized (serverLock) {
            // Nothing to show while a fixed server is in use (index 0) or before the list has
            // loaded.
            if (serverNames.size() == 0 || randomServerIndex <= 0) {
                return;
            }
            // An index past the end, e.g. 40 after the list shrank to 30 entries, is reset to 0,
            // and the placeholder entry is then shown.
            if (randomServerIndex > serverNames.size() - 1) {
                Log.e("MainUI",
                        "Invalid selected RandomServer: " + randomServerIndex);
                randomServerIndex = 0;
            }
            // The random pick is shown only during a connection: its name goes into the country
            // line and its flag into the flag view.
            if (connectionState == 2 ||
                    connectionState == 1) {
                Log.d("MainUI",
                        "Updating random server to UI: " + randomServerIndex);
                serverCountryView.setText(serverNames.get(randomServerIndex));
                serverFlagView.setImageResource(serverFlags.get(randomServerIndex));
            }
        }
    }

    private void applyTheme() {
        Log.e("MainUI", "Update THEME: " + darkMode);

        // Any value outside 1 to 4 becomes 1, e.g. 0 or 7.
        if (protocol < 1 || protocol > 4) {
            protocol = 1;
        }

        int activeBackground = R.drawable.light_tab_active;
        int inactiveBackground = R.drawable.light_tab_inactive;
        int inactiveText = R.color.light_inactive_tab_text;
        int activeText = R.color.light_active_tab_text;

        // Three styles: light tabs by default, dark tabs in dark mode, and dark rounded buttons
        // when TV mode also applies. Text colours only tell light from dark.
        if (darkMode) {
            if (nightMode) {
                activeBackground = R.drawable.rounded_button_dark;
                inactiveBackground = R.drawable.rounded_button_inactive_dark;
            } else {
                activeBackground = R.drawable.dark_tab_active;
                inactiveBackground = R.drawable.dark_tab_inactive;
            }
            inactiveText = R.color.dark_inactive_tab_text;
            activeText = R.color.dark_active_tab_text;
        }

        // All four buttons are reset to inactive before the active one is restyled, so the
        // previously active button loses its highlight.
        btnUdp.setBackgroundResource(inactiveBackground);
        btnTcp.setBackgroundResource(inactiveBackground);
        btnIcmp.setBackgroundResource(inactiveBackground);
        btnHttp.setBackgroundResource(inactiveBackground);

        btnUdp.setTextColor(ContextCompat.getColor(getActivity(), inactiveText));
        btnTcp.setTextColor(ContextCompat.getColor(getActivity(), inactiveText));
        btnIcmp.setTextColor(ContextCompat.getColor(getActivity(), inactiveText));
        btnHttp.setTextColor(ContextCompat.getColor(getActivity(), inactiveText));

        Button activeButton = null;

        switch (protocol) {
            case 1:
                btnUdp.setTextColor(ContextCompat.getColor(getActivity(), activeText));
                activeButton = btnUdp;
                break;
            case 2:
                btnTcp.setTextColor(ContextCompat.getColor(getActivity(), activeText));
                activeButton = btnTcp;
                break;
            case 3:
                btnIcmp.setTextColor(ContextCompat.getColor(getActivity(), activeText));
                activeButton = btnIcmp;
                break;
            case 4:
                btnHttp.setTextColor(ContextCompat.getColor(getActivity(), activeText));
                activeButton = btnHttp;
                break;
            default:
                break;
        }

        if (activeButton != null) {
            activeButton.setBackgroundResource(activeBackground);
        }
    }

    private void connect() {
        synchronized (serverLock) {
            // Only the random placeholder is listed, so there is no real server to connect to.
            if (serverNames.size() <= 1) {
                Log.e("MainUI", "Error: server.db is not loaded");
                DeviceUtils.showToast("Server list database is not loaded!", defaultToast);
                return;
            }
        }

        Log.d("MainUI", "Sending SIGNAL_CONNECT");
        // Resetting the tag to info lets the engine's info lines replace an earlier error or exit
        // message.
        statusButton.setTag(0);
        serverAddress = pickServerAddress();
        sendToService("#CONNECT:" +
                String.valueOf(protocol) + serverAddress);
    }

    private void bindToService() {
        try {
            // The service is started with the "#INIT" action before binding, so it is both started
            // and bound; from Android O on, the foreground-service start is used.
            Intent service = new Intent(appContext, DroidVPNService.class);
            service.setAction("#INIT");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(appContext, service);
            } else {
                appContext.startService(service);
            }
            Intent intent = new Intent(appContext, DroidVPNService.class);
            // BIND_AUTO_CREATE creates the service if needed, and serviceConnection's callback
            // then registers this UI.
            appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (ExceptionInInitializerError ex) {
            // Only an initializer error is caught here; other exceptions go on to the caller.
            Log.e("MainUI", "BindToService()", ex);
        }
    }

    private void openStore() {
        try {
            // The store app is tried first through its market URI and package. Without it, the web
            // listing opens, and any further failure shows a toast.
            final String appPackageName = getActivity().getPackageName();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                intent.setPackage("com.android.vending");
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } catch (Exception ex) {
            DeviceUtils.showToast(getText(R.string.updater_failed_to_open_browser).toString(), defaultToast);
        }
    }

    private void unbindFromService() {
        // The unregister message (what 2) goes out before unbinding, so the service drops this
        // client first. A failed send is ignored and the unbind still happens.
        if (serviceBound) {
            try {
                // Unregister this UI from the service
                Message msg = Message.obtain(null, 2);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException ignored) {
            }
            appContext.unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private String pickServerAddress() {
        synchronized (serverLock) {
            // Returns one address for the current choice. With index 0 it picks a random server,
            // otherwise the fixed one, then a random address from that server's colon-separated
            // list. With no real servers it returns DroidConstants.IP_LOCALHOST.
            if (serverNames.size() > 1) {
                int idx;
                if (selectedServerIndex == 0) {
                    // Random server selected
                    if (!DroidVPNService.isPremium()) {
                        // Picks one of the "Free" servers listed first
                        int lastFreeIndex = 1;
                        // Counts the run of entries containing "Free" that starts at index 1 and
                        // stops at the first other name, e.g. Random, "Free A", "Free B", "Paid C"
                        // gives 2. If entry 1 is not free the value stays 1, so entry 1 is used.
                        for (int i = 1; i < serverNames.size(); i++) {
                            if (serverNames.get(i).contains("Free")) {
                                lastFreeIndex = i;
                            } else {
                                break;
                            }
                        }
                        idx = DeviceUtils.randomInt(1, lastFreeIndex);
                    } else {
                        // Premium users draw from every real server, index 1 up to the last index.
                        idx = DeviceUtils.randomInt(1, serverIps.size() - 1);
                    }
                    // Stored so updateRandomServerUi can show which server the random pick used; a
                    // fixed choice resets it to 0.
                    randomServerIndex = idx;
                } else {
                    idx = selectedServerIndex;
                    randomServerIndex = 0;
                }
                // Only a fixed index can exceed the list here, after the list shrank. The saved
                // name gives the new index; if it is also gone, it falls back to the first real
                // server.
                if (idx >= serverIps.size()) {
                    selectedServerIndex = indexOfServer(selectedServerName);
                    if (selectedServerIndex == -1) {
                        selectedServerIndex = 1;
                    }
                    idx = selectedServerIndex;
                }
                StringTokenizer sTok = new StringTokenizer(serverIps.get(idx), ":");
                int rnd = DeviceUtils.randomInt(0, sTok.countTokens() - 1);
                for (int i = 0; i < rnd; i++) {
                    sTok.nextToken();
                }
                return sTok.nextToken();
            } else {
                return DroidConstants.IP_LOCALHOST;
            }
        }
    }

    private void showUpdateDialog() {
        // Shown only while active. Yes opens the store listing, no just closes the dialog, and the
        // neutral button opens the what's-new page.
        if (mIsActive.get()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(),
                    R.style.AppAlertDialog);
            alertDialog.setTitle("Update");
            alertDialog.setMessage("A new version of DroidVPN is available!\n\n" +
                    "Do you want to download the new version now?");
            alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    openStore();
                }
            });
            alertDialog.setNegativeButton(getText(android.R.string.no), null);
            alertDialog.setNeutralButton(R.string.whats_new, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openUrl("https://vpn-vendor.example/whats_new");
                }
            });
            alertDialog.show();
        }
    }
}
