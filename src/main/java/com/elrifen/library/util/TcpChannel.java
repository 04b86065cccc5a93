/*
 * Base for a TCP link that connects on its own thread and then runs a reader and a writer on a
 * two-thread scheduled executor. ConnectThread opens the socket to host and port, checks that
 * TcpManager still holds this channel, and then starts readTask and writeTask. Subclasses supply
 * readLoop and writeLoop, which share socket, sendQueue and callback. Connection success, failure
 * and loss are reported to TcpManager's listener rather than to callback. closeConnection tears
 * down the executor and socket and can be called from either worker or from the manager.
 */
package com.elrifen.library.util;

import com.elrifen.library.business.wifidev.ApConfigHandler;
import com.elrifen.library.business.wifidev.ApConnectionProcess;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.model.AlfredError;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class TcpChannel<T> extends TaskBase {

    public String host;
    public int port;

    /**
     * Subclasses deliver received data to it; in this class it only decides whether connect and
     * disconnect events are reported at all.
     */
    public ResultSink<T> callback;
    public Socket socket;
    public ScheduledExecutorService executor;

    /**
     * Payloads waiting to be sent: writeLoop blocks on take, and closeConnection discards anything
     * not yet written.
     */
    public final LinkedBlockingQueue<T> sendQueue = new LinkedBlockingQueue<>();
    /**
     * Wraps readLoop so that an InterruptedException from it is handled as a lost connection; the
     * executor reruns it one second after each run ends.
     */
    public final Runnable readTask = new Runnable() {
        @Override
        public final void run() {
            try {
                readLoop();
            } catch (InterruptedException e) {
                onDisconnected();
            }
        }
    };
    public final Runnable writeTask = new Runnable() {
        @Override
        public final void run() {
            writeLoop();
        }
    };

    public abstract void readLoop() throws InterruptedException;
    public abstract void writeLoop();

    public TcpChannel(ResultSink<T> callback) {
        this.callback = callback;
        this.socket = null;
    }

    public final boolean isConnected() {
        // The field is read once into a local, so a concurrent closeConnection setting it to null
        // cannot cause a null dereference between the check and the call.
        Socket socket = this.socket;
        return socket != null && socket.isConnected();
    }

    public final void closeConnection() {
        this.sendQueue.clear();
        if (this.executor != null) {
            // shutdownNow interrupts both workers, which wakes the writer out of sendQueue.take; a
            // reader blocked in a socket read is released by the close below.
            this.executor.shutdownNow();
            this.executor = null;
        }
        if (this.socket != null) {
            // socket ends up null whether or not close succeeds, and that null is what makes later
            // onDisconnected calls return early.
            try {
                this.socket.close();
                this.socket = null;
            } catch (IOException e) {
                this.socket = null;
            }
        }
    }

    public final void onDisconnected() {
        // The reader, the writer and a read exception can each report the same loss; only the
        // first call, while socket is still set, closes and notifies.
        if (this.socket == null) {
            return;
        }
        closeConnection();
        if (this.callback != null) {
            try {
                TaskBase manager = TcpManager.getInstance();
                manager.warn("========== socket onDisconnected ==========");
                // The listener is cast to ApConfigHandler; if it is another type the cast throws
                // and the empty catch drops the event.
                EventSink listener = TcpManager.getInstance().listener;
                if (listener != null) {
                    ((ApConfigHandler) listener).onSocketDisconnected();
                }
            } catch (Exception e) {

            }
        }
    }

    public final class ConnectThread extends java.lang.Thread {
        @Override
        public final void run() {
            try {
                // The Socket constructor blocks until the connection succeeds or fails, which is
                // why this runs on its own thread.
                Socket socket = new Socket(TcpChannel.this.host, TcpChannel.this.port);
                // A connect or close while this one was pending has left this channel: drop the socket.
                if (TcpManager.getInstance().tcpChannel != TcpChannel.this) {
                    socket.close();
                    return;
                }
                TcpChannel.this.socket = socket;
                TcpChannel.this.socket.setKeepAlive(true);
                TcpChannel.this.socket.setTcpNoDelay(true);
                // Two threads let the reader wait in a blocking read while the writer waits in
                // sendQueue.take; reading starts at once and writing after one second.
                TcpChannel.this.executor = Executors.newScheduledThreadPool(2);
                TcpChannel.this.executor.scheduleWithFixedDelay(TcpChannel.this.readTask, 0, 1, TimeUnit.SECONDS);
                TcpChannel.this.executor.scheduleWithFixedDelay(TcpChannel.this.writeTask, 1, 1, TimeUnit.SECONDS);
                if (TcpChannel.this.callback != null) {
                    TaskBase manager = TcpManager.getInstance();
                    manager.trace("========== socket onConnectSuccess ==========");
                    try {
                        EventSink listener = TcpManager.getInstance().listener;
                        if (listener != null) {
                            ((ApConnectionProcess) listener).onSocketConnectSuccess();
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            } catch (Exception e2) {
                // Any failure, including one in the socket options or executor setup after socket
                // was stored, closes whatever was opened.
                TcpChannel.this.closeConnection();
                // Only the channel still in use reports its failure.
                if (TcpChannel.this.callback != null && TcpManager.getInstance().tcpChannel == TcpChannel.this) {
                    TaskBase manager2 = TcpManager.getInstance();
                    manager2.error("========== socket onConnectFail ==========");
                    try {
                        // As on success, the listener is cast to ApConnectionProcess, and a
                        // failing cast is swallowed.
                        EventSink listener2 = TcpManager.getInstance().listener;
                        if (listener2 != null) {
                            ((ApConnectionProcess) listener2).onSocketConnectFail(AlfredError.INTERNAL_ERROR);
                        }
                    } catch (Exception e3) {
                    }
                }
            }
        }
    }
}
