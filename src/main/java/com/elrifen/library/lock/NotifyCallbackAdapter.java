/*
 * Adapts a ResultListener to an AlfredCallback. An error is first logged as a warning through the
 * manager, then passed to onFail; a success body goes to onSucc. The command code is ignored in
 * both cases. With a null callback, only the warning remains.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class NotifyCallbackAdapter implements ResultListener {

    public final BleConnectionManager device;
    public final AlfredCallback callback;

    public NotifyCallbackAdapter(BleConnectionManager device, final AlfredCallback callback) {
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
