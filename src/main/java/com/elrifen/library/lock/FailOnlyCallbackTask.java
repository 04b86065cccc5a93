/*
 * Wraps an AlfredCallback as a request callback that reports nothing on success and passes each
 * failure to onFail when the callback is not null.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

// 失败回调任务类
public final class FailOnlyCallbackTask extends BaseLockDevice.RequestCallback {

    /** 失败回调 */
    public final AlfredCallback callback;

    public FailOnlyCallbackTask(BleConnectionManager manager, AlfredCallback callback) {
        // The manager becomes the enclosing instance required by the inner RequestCallback
        // superclass.
        manager.super();
        this.callback = callback;
    }

    @Override
    public void handleSuccess() {
        /* 为空 */
    }

    @Override
    public void handleFailure(AlfredError error) {
        // 失败回调
        if (callback != null) {
            callback.onFail(error);
        }
    }
}
