/*
 * Receives the result of the parameter-info read for a KdsLockManager. Success stores the bytes
 * under 0x83. Success and failure then take the same next step: updateLockInfo when restart is
 * set, otherwise schedule readSystemIdTask. A failed read therefore does not stop the startup
 * sequence.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class ParamInfoCallback implements AlfredCallback<byte[], AlfredError> {

    public final KdsLockManager.ParamInfoHandler owner;
    public final boolean restart;

    public ParamInfoCallback(KdsLockManager.ParamInfoHandler owner, boolean restart) {
        this.owner = owner;
        this.restart = restart;
    }

    @Override
    public void onSucc(byte[] bytes) {
        owner.manager.trace("# Get parameter info successfully");
        owner.manager.kdsLock.setParameterInfo((byte) 0x83, bytes);
        if (restart) {
            owner.manager.updateLockInfo();
        } else {
            owner.manager.scheduleTask(owner.manager.readSystemIdTask);
        }
    }

    @Override
    public void onFail(AlfredError error) {
        owner.manager.error("getParameterInfoTask failed!(%s)", error.toDescription());
        if (restart) {
            owner.manager.updateLockInfo();
        } else {
            owner.manager.scheduleTask(owner.manager.readSystemIdTask);
        }
    }

}
