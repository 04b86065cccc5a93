/*
 * Passes a request's failure to a caller's callback and does nothing on success.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class PassthroughRequestCallback extends BaseLockDevice.RequestCallback {

    public final AlfredCallback callback;

    public PassthroughRequestCallback(BleConnectionManager connection, AlfredCallback callback) {
        // Binds the connection as the enclosing instance of the inner RequestCallback class.
        connection.super();
        this.callback = callback;
    }

    @Override
    public void handleSuccess() {
        // Nothing to do.
    }

    @Override
    public void handleFailure(final AlfredError error) {
        if (callback != null) {
            // A null callback drops the failure as well.
            callback.onFail(error);
        }
    }
}
