/*
 * On success of a lock write, queues the manager's removeKeyTask for the one key held here, and on
 * failure reports the error through the manager.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.callback2.TaskBase;

public final class KeyWriteCallback implements AlfredCallback<byte[], AlfredError> {
    /**
     * Used only to reach its manager's removeKeyTask and fail method.
     */
    public final KdsLockManager.DeleteCodeOnLockTask holder;
    public final KdsLockKey key;

    public KeyWriteCallback(KdsLockManager.DeleteCodeOnLockTask holder, KdsLockKey key) {
        this.holder = holder;
        this.key = key;
    }

    @Override
    public void onSucc(byte[] ignored) {
        // The reply bytes are ignored and the key goes to the task as a one-element argument
        // array.
        TaskBase.postTask(holder.manager.removeKeyTask, new KdsLockKey[]{key});
    }

    @Override
    public void onFail(AlfredError error) {
        holder.manager.fail(error);
    }
}
