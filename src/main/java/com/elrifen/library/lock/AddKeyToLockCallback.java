/*
 * On success of a lock write, queues the controller's removeKey task for the single key this
 * callback holds, and on failure hands the error to the controller's fail method.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.callback2.TaskBase;

public final class AddKeyToLockCallback implements AlfredCallback<byte[], AlfredError> {

    /**
     * Gives access to the owning controller, whose removeKey task and fail method are the only
     * things this callback uses.
     */
    public final KdsLockController.DeleteCodeOnLockTask task;
    public final KdsLockKey key;

    public AddKeyToLockCallback(KdsLockController.DeleteCodeOnLockTask task, KdsLockKey key) {
        this.task = task;
        this.key = key;
    }

    @Override
    public void onSucc(byte[] ret) {
        // The key is wrapped in a one-element array because postTask takes the task's arguments as
        // an array.
        TaskBase.postTask(task.controller.removeKey, new KdsLockKey[]{key});
    }

    @Override
    public void onFail(AlfredError error) {
        task.controller.fail(error);
    }
}
