/*
 * Collects the key list from a LockKeyScanner run for the controller's lock-key check and picks
 * the next step. Progress reports are forwarded to the lock, and a failure goes to the owner's
 * fail method. On success the collected keys replace newKeys, then either the key sync or the
 * key-schedule check is posted with the original arguments.
 */
package com.elrifen.library.lock;

import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.device.LockKeyScanner;
import com.elrifen.library.model.AlfredError;

import java.util.List;

public final class MaxKeySupportCallback implements LockKeyScanner.ProgressCallback {
    public final KdsLockController.CheckLockKeysTask owner;
    public final Integer[] taskArgs;

    public MaxKeySupportCallback(KdsLockController.CheckLockKeysTask owner, Integer[] taskArgs) {
        this.owner = owner;
        this.taskArgs = taskArgs;
    }

    @Override
    public void onProgress(final int percent, final int code) {
        // Both progress values are passed through unchanged to setMaxKeySupportNumber.
        owner.owner.lock.setMaxKeySupportNumber(percent, code);
    }

    @Override
    public void onFail(AlfredError error) {
        final AlfredError errorBean = (AlfredError) error;
        owner.owner.fail(errorBean);
    }

    @Override
    public void onSucc(List<KdsLockKey> keys) {
        final List keysList = (List) keys;
        // Clearing first means newKeys holds only this scan's keys, not ones left from an earlier
        // run.
        owner.owner.newKeys.clear();
        owner.owner.newKeys.addAll(keysList);

        // ML2 locks skip the schedule check and go straight to syncing keys.
        if (owner.owner.lock.isDeviceML2()) {
            TaskBase.postTask(owner.owner.syncLockKeys, taskArgs);
        } else {
            TaskBase.postTask(owner.owner.checkKeySchedules, taskArgs);
        }
    }
}
