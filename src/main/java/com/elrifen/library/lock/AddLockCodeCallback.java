/*
 * Adapts a Void result so that the caller gets a fresh lock lookup on success and the unchanged
 * error on failure.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * Forwards a key sync result; on success the caller receives controller.lookupLock(true) instead
 * of the raw Void.
 */
public final class AddLockCodeCallback implements AlfredCallback<Void, AlfredError> {

    public final KdsLockController controller;
    /**
     * May be null, in which case both outcomes are dropped silently.
     */
    public final AlfredCallback callback;

    public AddLockCodeCallback(KdsLockController controller, AlfredCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onSucc(Void ignored) {
        if (callback != null) {
            // The lookup happens at the moment of success, so the caller sees the lock state as it
            // is after the sync.
            callback.onSucc(controller.lookupLock(true));
        }
    }

    @Override
    public void onFail(AlfredError error) {
        if (callback != null) {
            // The error is passed through untouched and no lookup is made.
            callback.onFail(error);
        }
    }
}
