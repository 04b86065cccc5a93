/*
 * Process-wide holder of the current TcpChannel and of the listener that channels report to.
 * connect replaces any earlier channel with a TcpClient whose received bodies go to TcpReceiver.
 * TcpReceiver decrypts them, decodes them as UTF-8 and passes the text to the listener. close
 * tears the channel down and clears it.
 */
package com.elrifen.library.util;

import android.text.TextUtils;

import com.elrifen.library.business.wifidev.CommandTaskDevice;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.jni.JNIUtils;

import java.nio.charset.StandardCharsets;

public final class TcpManager extends TaskBase {

    public static volatile TcpManager instance;

    public TcpChannel tcpChannel;

    /**
     * Each event casts this to a different type: ApConnectionProcess for connect results,
     * ApConfigHandler for disconnects and CommandTaskDevice for responses. An event whose cast
     * fails is dropped.
     */
    public EventSink listener;

    public static synchronized TcpManager getInstance() {
        if (instance == null) {
            synchronized (TcpManager.class) {
                if (instance == null) {
                    instance = new TcpManager();
                }
            }
        }

        return instance;
    }

    public final void setListener(EventSink listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        return tcpChannel != null && tcpChannel.isConnected();
    }

    /**
     * Opens a new link to host:port on its own thread; ConnectThread reports the outcome to the
     * listener.
     */
    public final void connect(String host, int port) {
        // Closing first stops the old channel's workers, and clearing tcpChannel makes a
        // still-pending ConnectThread of the old channel drop its socket.
        close();
        TcpClient client = new TcpClient(new TcpReceiver());
        client.host = host;
        client.port = port;
        // Set before the thread starts so that ConnectThread's identity check finds this client.
        tcpChannel = client;
        client.new ConnectThread().start();
    }

    public final void close() {
        if (tcpChannel != null) {
            tcpChannel.closeConnection();
            tcpChannel = null;
        }
    }

    public final class TcpReceiver extends CallbackAdapter<byte[]> {
        @Override
        public void onReceive(byte[] data) {
            try {
                trace("========== socket onReceive start ==========");
                trace(ByteUtils.bytesToHex(data));
                trace("--------------------------------------------------");
                // Decryption happens before decoding, so the listener only sees decrypted text; an
                // exception anywhere here drops the message.
                data = JNIUtils.decryptText(data);
                trace(ByteUtils.bytesToHex(data));
                trace("--------------------------------------------------");
                String content = new String(data, StandardCharsets.UTF_8);

                trace(TextUtils.isEmpty(content) ? "N/A" : content);
                trace("========== socket onReceive end ==========");

                try {
                    EventSink listener = TcpManager.this.listener;
                    if (listener != null) {
                        ((CommandTaskDevice) listener).onSocketResponse(content);
                    }
                } catch (Exception ignored) { }
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    public abstract class CallbackAdapter<T> implements ResultSink<T> {
    }
}
