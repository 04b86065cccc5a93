/*
 * Base for a UDP link to the device that is started lazily by startAndSend and runs a reader and a
 * writer on a two-thread scheduled executor. Subclasses supply readLoop and writeLoop over the
 * shared socket and sendQueue. Any exception escaping either loop closes the socket and stops the
 * executor, and the next startAndSend opens both again.
 */
package com.elrifen.library.util;

import com.elrifen.library.callback2.TaskBase;

import java.net.DatagramSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class UdpChannel extends TaskBase {

    public String host;
    public int port;

    public TaskCallback callback;
    public DatagramSocket socket;

    public ScheduledExecutorService executor;

    public final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();

    public final Runnable readTask = new Runnable() {
        @Override
        public final void run() {
            try {
                readLoop();
            } catch (Exception e) {
                trace("### udpReadTask stopping ...");
                if (socket != null) {
                    closeSocket();
                }
            }
        }
    };

    public final Runnable writeTask = new Runnable() {
        @Override
        public final void run() {
            try {
                writeLoop();
            } catch (Exception e) {
                trace("### udpWriteTask stopping ...");
                if (socket != null) {
                    closeSocket();
                }
            }
        }
    };

    public abstract void readLoop();
    public abstract void writeLoop();

    public UdpChannel(TaskCallback callback) {
        this.callback = callback;
        this.socket = null;
    }

    /**
     * host is reread and port reassigned on every call, but the local port is chosen only when the
     * socket is created. Integer.getInteger falls back to the remote port when the property is
     * missing or not a number. Any exception, such as a bind failure, is swallowed and the data is
     * not queued.
     */
    public final void startAndSend(int port, byte[] data) {
        try {
            // Settings: the device's address, and the local port (by default the remote one).
            host = System.getProperty("bridge.host", "192.168.200.1");
            this.port = port;
            if (socket == null) {
                socket = new DatagramSocket(Integer.getInteger("bridge.udp.localPort", port));
            }

            // closeSocket leaves executor null, so a channel stopped by an error is restarted
            // here.
            if (executor == null || executor.isShutdown()) {
                executor = Executors.newScheduledThreadPool(2);
                executor.scheduleWithFixedDelay(readTask, 0, 1, TimeUnit.SECONDS);
                executor.scheduleWithFixedDelay(writeTask, 1, 1, TimeUnit.SECONDS);
            }

            sendQueue.offer(data);
        } catch (Exception ignored) { }
    }

    public final void closeSocket() {
        sendQueue.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            } finally {
                // Clear socket object
                socket = null;
            }
        }
    }
}
