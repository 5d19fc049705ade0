/*
 * Owns a Unix-domain server socket that the constructor binds under the caller's name. It has no
 * other behaviour.
 */
package com.ixvedex.droidvpn;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import java.io.IOException;

class LocalSocketHandler {
    public final static String LSOCKNAME = "DroidVPNEngineSocket";
    public final static String LGUISOCKNAME = "DroidVPNGUISocket";
    protected int socket;
    LocalSocket receiver;
    LocalServerSocket server;
    private static final String TAG = "LocalSocketHandler";

    /**
     * The name is bound in the Linux abstract namespace, so no file is created. Binding a name
     * that is already held throws, and that exception is rethrown after logging.
     */
    public LocalSocketHandler(String socketName) throws Exception {
        try {
            // A failed bind is logged and thrown to the caller.
            server = new LocalServerSocket(socketName);
        } catch (IOException e) {
            Log.e(TAG, "The LocalServerSocket created failed !!!");
            e.printStackTrace();
            throw e;
        }
    }
}
