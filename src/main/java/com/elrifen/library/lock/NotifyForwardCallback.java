/*
 * Bridges ResultListener events to an AlfredCallback. Errors are logged as a warning on the
 * manager and then forwarded to onFail; success bodies are forwarded to onSucc. cmdCode plays no
 * part, and a null callback leaves only the error warning.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class NotifyForwardCallback implements ResultListener {

    public final BleConnectionManager device;
    public final AlfredCallback callback;

    public NotifyForwardCallback(BleConnectionManager device, final AlfredCallback callback) {
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void onError(byte cmdCode, final AlfredError error) {
        device.warn("NotifyCallback onAbnormal(%s)", error.toDescription());
        if (callback != null) {
            callback.onFail(error);
        }
    }

    @Override
    public void onSuccess(byte cmdCode, byte[] body) {
        if (callback != null) {
            callback.onSucc(body);
        }
    }
}
