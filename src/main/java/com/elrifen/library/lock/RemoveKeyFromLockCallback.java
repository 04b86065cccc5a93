/*
 * On success, clears the key's schedule and queues the controller's applyLocalKeySchedule task for
 * that key; on failure, reports the error through the controller.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.callback2.TaskBase;

public final class RemoveKeyFromLockCallback implements AlfredCallback<byte[], AlfredError> {

    public final KdsLockController.ClearCodeUserTask task;
    /**
     * This key is changed in place by clearSchedule before it is handed to the next task.
     */
    public final KdsLockKey key;

    public RemoveKeyFromLockCallback(KdsLockController.ClearCodeUserTask task, KdsLockKey key) {
        this.task = task;
        this.key = key;
    }

    @Override
    public void onSucc(byte[] ret) {
        // The schedule is cleared before the task is posted, so the task always receives the key
        // with no schedule.
        key.clearSchedule();
        TaskBase.postTask(task.controller.applyLocalKeySchedule, new KdsLockKey[]{key});
    }

    @Override
    public void onFail(AlfredError error) {
        // On failure the key keeps its schedule, because clearSchedule only runs on success.
        task.controller.fail(error);
    }
}
