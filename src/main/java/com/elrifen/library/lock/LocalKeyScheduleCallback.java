/*
 * Receives the lock's local key schedules for a key-schedule check, stores them on the lock as an
 * array and logs them. It then posts the key sync task with the same arguments, while a failure
 * instead goes to the owner's fail method.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.model.AlfredError;

import java.util.Arrays;
import java.util.List;

public final class LocalKeyScheduleCallback implements AlfredCallback {
    public final KdsLockController.CheckKeySchedulesTask owner;
    public final Integer[] taskArgs;

    public LocalKeyScheduleCallback(KdsLockController.CheckKeySchedulesTask owner, Integer[] taskArgs) {
        this.owner = owner;
        this.taskArgs = taskArgs;
    }

    @Override
    public void onFail(Object error) {
        final AlfredError errorBean = (AlfredError) error;
        owner.owner.fail(errorBean);
    }

    @Override
    public void onSucc(Object keySchedules) {
        // The success data must be a List of KdsLockKey, or this cast fails. An empty list stores
        // a zero-length array and logs "[\n]".
        final List<KdsLockKey> lockKeySchedules = (List<KdsLockKey>) keySchedules;
        final KdsLockKey[] lockKeys = new KdsLockKey[lockKeySchedules.size()];
        Arrays.fill(lockKeys, null);
        owner.owner.lock.setLocalKeySchedules(lockKeySchedules.toArray(lockKeys));
        owner.owner.trace("## %s", LockFrameUtils.describeKeys(owner.owner.lock.getLocalKeySchedules(), owner.owner.lock.getExt().getTimeZone()));

        // Reusing taskArgs hands the sync task the same arguments this check was started with.
        TaskBase.postTask(owner.owner.syncLockKeys, taskArgs);
    }
}
