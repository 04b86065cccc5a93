/*
 * Wraps an AlfredCallback so only failures are seen: onSucc does nothing, while onFail passes the
 * error on, if a callback is set, and then removes whatever is registered under 0x04 on the lock's
 * transport.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class DisconnectOnFailCallback implements AlfredCallback {
    public final AlfredCallback callback;
    public final BleConnectionManager lock;

    public DisconnectOnFailCallback(BleConnectionManager lock, AlfredCallback callback) {
        this.lock = lock;
        this.callback = callback;
    }

    @Override
    public void onSucc(Object o) {
        // nothing to do
    }

    @Override
    public void onFail(Object o) {
        AlfredError alfredError = (AlfredError) o;
        if (callback != null) {
            callback.onFail(alfredError);
        }
        lock.transport.removeCallback((byte) 0x04);
    }

}
