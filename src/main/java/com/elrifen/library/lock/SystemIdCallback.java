/*
 * Handles the system id read for KdsLockManager: on success the raw bytes are stored on the lock's
 * ext object when they differ, on failure the error is logged, and in both cases
 * readModelNumberTask is scheduled next so the read sequence continues.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

import java.util.Arrays;

public final class SystemIdCallback implements AlfredCallback {
    public final KdsLockManager.SystemIdTask owner;

    public SystemIdCallback(KdsLockManager.SystemIdTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSucc(Object o) {
        byte[] systemIdBytes = (byte[]) o;
        owner.manager.trace("We got systemID \"%s\"", CommonUtils.bytesToHex(systemIdBytes));

        // Arrays.equals compares contents and treats two nulls as equal, so an unchanged id is not
        // written again.
        if (!Arrays.equals(owner.manager.kdsLock.getExt().getSystemID(), systemIdBytes)) {
            owner.manager.kdsLock.getExt().setSystemID(systemIdBytes);
        }

        owner.manager.scheduleTask(owner.manager.readModelNumberTask);
    }

    @Override
    public void onFail(Object o) {
        AlfredError error = (AlfredError) o;
        owner.manager.error("getSystemIdTask failed!(%s)", error.toDescription());
        owner.manager.scheduleTask(owner.manager.readModelNumberTask);
    }
}
