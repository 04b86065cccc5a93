/*
 * Forwards a TaskResultListener outcome to an AlfredCallback: response bytes go to onSucc, errors
 * to onFail. Each call is synchronized on the adapter and does nothing when the callback is null.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class SyncCallbackAdapter implements TaskResultListener {
    public final AlfredCallback callback;

    public SyncCallbackAdapter(AlfredCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(byte[] result) {
        synchronized (this) {
            if (callback != null) {
                callback.onSucc(result);
            }
        }
    }

    @Override
    public void onError(AlfredError error) {
        synchronized (this) {
            if (callback != null) {
                callback.onFail(error);
            }
        }
    }
}
