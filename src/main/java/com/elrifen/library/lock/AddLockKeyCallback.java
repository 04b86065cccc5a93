/*
 * On success of a lock write, queues the controller's addKey task with the same code strings, and
 * on failure reports the error through the controller.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.callback2.TaskBase;

public final class AddLockKeyCallback implements AlfredCallback<byte[], AlfredError> {

    public final KdsLockController.AddLockKeyTask task;
    /**
     * Passed to the addKey task as its argument array, so its order and contents carry straight
     * through.
     */
    public final String[] codes;

    public AddLockKeyCallback(KdsLockController.AddLockKeyTask task, String[] codes) {
        this.task = task;
        this.codes = codes;
    }

    @Override
    public void onSucc(byte[] ret) {
        // The lock's reply bytes are ignored; success alone triggers the next task.
        TaskBase.postTask(task.controller.addKey, codes);
    }

    @Override
    public void onFail(AlfredError error) {
        task.controller.fail(error);
    }
}
