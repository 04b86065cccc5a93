/*
 * Keeps a single process-wide SSH manager, made lazily by getInstance, that owns the current
 * client. setCallback must come before connect, because connect casts the callback to
 * ApConnectionProcess to report the login and the client reads it for request results. Each
 * connect first closes the previous client.
 */
package com.elrifen.library.util;

import com.elrifen.library.business.wifidev.ApConnectionProcess;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.model.AlfredError;

/**
 * The SSH link to the bridge. connect logs in on its own thread and reports the outcome to the
 * callback (an ApConnectionProcess); the requests then go through client.
 */
public final class SshManager extends TaskBase {

    public static volatile SshManager instance;

    /**
     * Never opened, so isConnected is false and disconnect finds no session to close.
     */
    public SshClientWrapper client = new SshClientWrapper(this);

    public ConnectionCallback callback;

    public static synchronized SshManager getInstance() {
        if (instance == null) {
            instance = new SshManager();
        }
        return instance;
    }

    public final void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    public final boolean isConnected() {
        return client.isConnected();
    }

    public final void connect(final String host, final int port, final String user, final String password, final int timeout) {
        disconnect();
        // A Thread starts only once, so each connect needs a new wrapper; the thread below keeps
        // its own reference even if connect runs again.
        final SshClientWrapper client = new SshClientWrapper(this);
        this.client = client;
        new Thread() {
            @Override
            public final void run() {
                try {
                    trace("========== ssh connecting %s@%s:%d ==========", user, host, port);
                    client.open(host, port, user, password, timeout);
                    ((ApConnectionProcess) callback).onSshConnectSuccess();
                } catch (Exception e) {
                    error("========== ssh onConnectFail (%s) ==========", e);
                    client.close();
                    ((ApConnectionProcess) callback).onSshConnectFail(AlfredError.CONNECTION_CREATE_FAILED);
                }
            }
        }.start();
    }

    public final void disconnect() {
        client.close();
    }
}
