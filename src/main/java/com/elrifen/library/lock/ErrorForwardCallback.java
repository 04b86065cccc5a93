/*
 * Forwards a failure to the wrapped callback when one is set, then removes the transport callback
 * registered under command byte 25. The removal happens even when the callback is null. A success
 * only casts the reply body and passes nothing on.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class ErrorForwardCallback implements AlfredCallback {

    public final BleConnectionManager device;
    public final AlfredCallback callback;

    public ErrorForwardCallback(BleConnectionManager device, final AlfredCallback callback) {
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void onFail(Object arg) {
        final AlfredError error = (AlfredError) arg;
        if (callback != null) {
            callback.onFail(error);
        }

        device.transport.removeCallback((byte) 25);
    }

    @Override
    public void onSucc(Object arg) {
        final byte[] body = (byte[]) arg;
    }
}
