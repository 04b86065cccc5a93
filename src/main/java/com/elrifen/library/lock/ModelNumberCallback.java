/*
 * Handles the model number read for KdsLockController and continues to readFirmwareRevision in
 * both the success and the failure path. A successful read is turned into a printable string and
 * stored on the lock's ext object; only when it differs from the stored value is it queued in
 * pendingCodes under modelnum.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

public final class ModelNumberCallback implements AlfredCallback {
    public final KdsLockController.ReadModelNumberTask owner;

    public ModelNumberCallback(KdsLockController.ReadModelNumberTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSucc(Object o) {
        String modelNumber = CommonUtils.toPrintableString((byte[]) o);
        owner.controller.trace("We got modelNumber \"%s\"", modelNumber);

        if (!TextUtils.equals(owner.controller.lock.getExt().getModelNumber(), modelNumber)) {
            owner.controller.lock.getExt().setModelNumber(modelNumber);
            owner.controller.pendingCodes.put("modelnum", owner.controller.lock.getExt().getModelNumber());
        }

        owner.controller.scheduleTask(owner.controller.readFirmwareRevision);
    }

    @Override
    public void onFail(Object o) {
        AlfredError error = (AlfredError) o;
        owner.controller.error("getModelNumberTask failed!(%s)", error.toDescription());
        // Failure only logs, so one bad read does not stop the read sequence.
        owner.controller.scheduleTask(owner.controller.readFirmwareRevision);
    }
}
