/*
 * On success, clears the key's schedule and queues the manager's updateKeyScheduleTask for that
 * key; on failure, hands the error to the manager.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.callback2.TaskBase;

public final class UpdateScheduleCallback implements AlfredCallback<byte[], AlfredError> {
    public final KdsLockManager.ClearCodeUserTask holder;
    /**
     * This key is changed in place and then passed on, so the task sees the cleared state.
     */
    public final KdsLockKey key;

    public UpdateScheduleCallback(KdsLockManager.ClearCodeUserTask holder, KdsLockKey key) {
        this.holder = holder;
        this.key = key;
    }

    @Override
    public void onSucc(byte[] ret) {
        // Clearing must come before posting, or the queued task would act on the old schedule.
        key.clearSchedule();
        TaskBase.postTask(holder.manager.updateKeyScheduleTask, new KdsLockKey[]{key});
    }

    @Override
    public void onFail(AlfredError error) {
        // The key is left untouched when the lock reports a failure.
        holder.manager.fail(error);
    }
}
