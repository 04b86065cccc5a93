/*
 * Forwards notify results to an optional AlfredCallback, passing the raw received byte array to
 * onSucc and any abnormal AlfredError to onFail.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * 回调任务类
 */
public final class FailOrSuccessTask extends BaseLockDevice.NotifyCallback {

    /** 回调对象 */
    public final AlfredCallback callback;

    /**
     * 构造函数
     * @param callback 回调对象
     */
    public FailOrSuccessTask(BleConnectionManager manager, AlfredCallback callback) {
        // manager.super() supplies the enclosing instance that the inner NotifyCallback class
        // needs.
        manager.super();
        this.callback = callback;
    }

    @Override
    public void handleAbnormal(AlfredError error) {
        if (callback != null) {
            callback.onFail(error);
        }
    }

    @Override
    public void handleReceived(byte[] data) {
        if (callback != null) {
            // 成功回调
            callback.onSucc(data);
        }
    }
}
