/*
 * Forwards every notification the lock sends to a caller's callback: received bytes go to onSucc
 * and abnormal events go to onFail.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class ForwardNotifyCallback extends BaseLockDevice.NotifyCallback {

    public final AlfredCallback callback;

    public ForwardNotifyCallback(BleConnectionManager connection, AlfredCallback callback) {
        // Qualified superclass constructor call: NotifyCallback is an inner class, so the
        // connection becomes its enclosing instance.
        connection.super();
        this.callback = callback;
    }

    @Override
    public void handleReceived(final byte[] data) {
        // A null callback makes this listener a sink that drops every notification.
        if (callback != null) {
            callback.onSucc(data);
        }
    }

    @Override
    public void handleAbnormal(final AlfredError error) {
        if (callback != null) {
            callback.onFail(error);
        }
    }
}
