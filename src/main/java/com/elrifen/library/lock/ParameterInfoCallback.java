/*
 * Receives the reply to the parameter-info read of KdsLockController.ReadParameterInfoTask. On
 * success the bytes are stored on the lock under -125, the value checkParameterInfo sends; on
 * failure the error is only logged. Either way the sequence goes on: to fillLockInfo when
 * retryOnFail is set, and to the readSystemId task when it is not.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class ParameterInfoCallback implements AlfredCallback {
    public final KdsLockController.ReadParameterInfoTask owner;
    public final boolean retryOnFail;

    public ParameterInfoCallback(KdsLockController.ReadParameterInfoTask owner, boolean retryOnFail) {
        this.owner = owner;
        this.retryOnFail = retryOnFail;
    }

    @Override
    public final void onFail(Object o) {
        AlfredError error = (AlfredError) o;
        owner.owner.error("getParameterInfoTask failed!(%s)", error.toDescription());
        if (retryOnFail) {
            owner.owner.fillLockInfo();
        } else {
            owner.owner.scheduleTask(owner.owner.readSystemId);
        }
    }

    @Override
    public final void onSucc(Object o) {
        byte[] value = (byte[])o;
        owner.owner.trace("# Get parameter info successfully");
        owner.owner.lock.setParameterInfo((byte) -125, value);
        if (retryOnFail) {
            owner.owner.fillLockInfo();
        } else {
            owner.owner.scheduleTask(owner.owner.readSystemId);
        }
    }
}
