/*
 * Forwards a decoded lock reply to a caller's callback, logging errors on the connection first.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class ForwardResultListener implements ResultListener {

    public final BleConnectionManager connection;
    public final AlfredCallback callback;

    public ForwardResultListener(BleConnectionManager connection, AlfredCallback callback) {
        this.connection = connection;
        this.callback = callback;
    }

    @Override
    public void onSuccess(byte command, byte[] payload) {
        if (callback != null) {
            // Only the payload is passed on; the command byte is ignored, so the caller cannot
            // tell which command answered.
            callback.onSucc(payload);
        }
    }

    @Override
    public void onError(byte command, AlfredError error) {
        // The warning is logged even when no callback is set.
        connection.warn("NotifyCallback onAbnormal(%s)", error.toDescription());
        if (callback != null) {
            callback.onFail(error);
        }
    }
}
