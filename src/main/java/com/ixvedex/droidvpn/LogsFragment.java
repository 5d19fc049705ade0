package com.ixvedex.droidvpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the service's log output, keeping at most 100 lines. It exchanges messages with the
 * service through a Messenger: 1 registers, 2 unregisters, 4 carries a log line.
 */
public class LogsFragment extends Fragment {
    ArrayList<String> logLines = new ArrayList<>(DroidConstants.MAX_LOG_LINES);
    Context context;
    ConfigManager config;
    private ListView logsList;
    ArrayAdapter<String> adapter;

    /**
     * This path is replaced in onStart from getFilesDir when a context is available.
     */
    String filesPath = "/data/data/com.ixvedex.droidvpn/files/";

    Messenger serviceMessenger = null;
    /**
     * Replies from the service are handled by IncomingHandler on the main thread.
     */
    final Messenger replyMessenger = new Messenger(new IncomingHandler());
    boolean bound = false;
    boolean halted = false;

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            serviceMessenger = new Messenger(service);
            Log.d("Logs", "Logs connected to service!");

            try {
                // bound is set before registering, so a failed registration is still unbound in
                // onStop.
                bound = true;

                // 1: register this client with the service
                Message msg = Message.obtain(null, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);

                // Lines logged before this client registered are fetched here. Later lines arrive
                // as message 4.

                logMessages(DroidVPNService.getLogLines());
            } catch (RemoteException e) {
                Log.e("Logs", "Failed to start and bind to service!", e);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            bound = false;
        }
    };

    class IncomingHandler extends Handler {  // Handler of incoming messages from the service.
        @Override
        public void handleMessage(Message msg) {
            try {
                // 4: log line sent by the service
                if (msg.what == 4) {
                    String str = msg.getData().getString("DATA");
                    // A message without "DATA" throws on trim; the exception is caught and logged.
                    logMessage(str.trim());
                }
                super.handleMessage(msg);
            } catch (Exception e) {
                Log.e("Logs", "IncomingHandlerMessage()", e);
            }
        }
    }

    private void bindToService() {
        try {
            // Starting the service as well as binding it keeps the service running after the
            // unbind in onStop.
            context.startService(new Intent(context, DroidVPNService.class));
            context.bindService(new Intent(context, DroidVPNService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (ExceptionInInitializerError e) {
            Log.e("Logs", "BindToService()", e);
        }
    }

    /**
     * Filters and appends one line. After an "Error:" or "Exit:" line is shown, later lines are
     * dropped until a reconnect, retry or startup line arrives. The prefix lengths assume one
     * space after the colon: "Info: Connected" becomes "Connected".
     */
    private void logMessage(String lineString) {
        try {
            if (lineString.startsWith("#")) return; // log not required comments.

            // If retrying, allow new error messages
            if (lineString.contains("Reconnecting...") || lineString.contains("Retrying connection..."))
                halted = false;

            // A startup line clears the history and the halt, and is then shown itself.
            if (lineString.contains(getText(R.string.starting_droidvpn_app).toString())
                    || lineString.contains(getText(R.string.droidvpn_version).toString())) {
                // Reset error flag and clean logs
                adapter.clear();
                halted = false;
            }

            if (halted==true) return;

            // The error line itself passes and is shown with its prefix intact.
            if (lineString.startsWith("Error:") || lineString.startsWith("Exit:"))
                halted = true;

            if (lineString.startsWith("Info:"))
                adapter.add(lineString.substring(6));
            else if (lineString.startsWith("Exit:"))
                adapter.add(lineString.substring(6));
            else if (lineString.startsWith("Debug:")) {
                // Debug lines show only at level 1. Syslog lines show only above level 1.
                if (ConfigManager.debugLevel != 1) return;

                adapter.add(lineString.substring(7));
            } else if (lineString.startsWith("Syslog:")) {
                if (ConfigManager.debugLevel <= 1) return;

                adapter.add(lineString.substring(8));
            } else
                adapter.add(lineString);

            // When passing max log lines, delete the first line
            if (logLines.size() > DroidConstants.MAX_LOG_LINES) {
                adapter.remove(adapter.getItem(0));
            }
        } catch (Exception e) {
            Log.e("Logs", "log_this()", e);
        }
    }

    private void logMessages(List<String> linesString) {
        for (String lineString : linesString) {
            // Trimming lets the startsWith prefix checks match lines that have leading whitespace.
            lineString = lineString.trim();

            logMessage(lineString);
        }
    }

    private void unbindFromService() {
        if (bound) {
            // If we have received the service, and hence registered with
            // it, then now is the time to unregister.
            try {
                // 2: unregister this client from the service
                Message msg = Message.obtain(null, 2);
                msg.replyTo = replyMessenger;
                // The client unregisters before unbinding. A RemoteException is ignored so that
                // the unbind still happens.
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has
                // crashed.
            }

            // Detach our existing connection.
            context.unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Activity's Content
        return inflater.inflate(R.layout.logs_fragment, container, false);
    }

    @Override
    public void onPrepareOptionsMenu( Menu menu) {
        // Clearing the menu keeps the activity's items hidden while this fragment is shown.
        menu.clear();

        super.onPrepareOptionsMenu( menu);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The application context is kept so that unbindFromService unbinds with the same context
        // used to bind.
        context = (getActivity()).getApplicationContext();
        // onViewCreated runs before onStart, so the adapter already exists when the backlog and
        // new lines arrive.
        bindToService();

        config = ConfigManager.getInstance();

        // Load the configuration file if not loaded yet.
        String nativeLibraryDir = "";
        // If a path lookup fails, the default files path is kept and nativeLibraryDir stays "".
        try {
            this.filesPath = context.getFilesDir().getAbsolutePath() + File.separator;
            nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir + File.separator;
        } catch (NullPointerException e) {

        }

        if(!ConfigManager.isLoaded()) {
            if (!ConfigManager.loadConfig(this.filesPath, nativeLibraryDir))
                Log.e("Logs", "Cannot load config file!");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("Logs", "onStop()");
        unbindFromService();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Build adapter, configure list, show logs
        adapter = new ArrayAdapter<String>((getActivity()), R.layout.log_entry, logLines);
        logsList = view.findViewById(R.id.LogsList);
        logsList.setAdapter(adapter);
    }
}
