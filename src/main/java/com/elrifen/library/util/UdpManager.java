/*
 * Process-wide UDP holder: a lazily created single instance, the current udpChannel, a listener,
 * and a receiver callback. The receiver decrypts each delivered message, decodes it as UTF-8 and
 * passes the text to the listener.
 */
package com.elrifen.library.util;

import android.text.TextUtils;

import com.elrifen.library.business.wifidev.CommandTaskDevice;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.jni.JNIUtils;

import java.nio.charset.StandardCharsets;

public final class UdpManager extends TaskBase {

    public static volatile UdpManager instance;

    public UdpChannel udpChannel;

    /**
     * receiver is a TaskCallback, the type UdpChannel constructors take, so a channel built with
     * it delivers each completed message here.
     */
    public final TaskCallback receiver = new TaskCallback() {
        @Override
        public void onReceive(byte[] data) {
            try {
                trace("========== UDP onReceive start ==========");
                trace(ByteUtils.bytesToHex(data));
                trace("--------------------------------------------------");
                data = JNIUtils.decryptText(data);
                trace(ByteUtils.bytesToHex(data));
                trace("--------------------------------------------------");
                String content = new String(data, StandardCharsets.UTF_8);

                trace(TextUtils.isEmpty(content) ? "N/A" : content);
                trace("========== UDP onReceive end ==========");

                try {
                    // The listener is read at call time and cast to CommandTaskDevice; a missing
                    // listener or a failing cast drops the message.
                    StateObserver listener = UdpManager.this.listener;
                    if (listener != null) {
                        ((CommandTaskDevice) listener).onUdpResponse(content);
                    }
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    };

    public StateObserver listener;

    public static synchronized UdpManager getInstance() {
        if (instance == null) {
            synchronized (UdpManager.class) {
                if (instance == null) {
                    instance = new UdpManager();
                }
            }
        }
        return instance;
    }

    public final void setListener(StateObserver listener) {
        this.listener = listener;
    }
}
