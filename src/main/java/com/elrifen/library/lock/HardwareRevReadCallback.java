/*
 * Handles the hardware revision step in the controller's read chain. The reply body is turned into
 * a printable string; when it differs from the stored hardware version, it replaces that version
 * and is queued in pendingCodes under "hardversion". Success and failure both schedule
 * readSoftwareRevision, so the chain goes on even after an error.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

public final class HardwareRevReadCallback implements AlfredCallback {

    public final KdsLockController.ReadHardwareRevisionTask hardwareRevHolder;

    public HardwareRevReadCallback(KdsLockController.ReadHardwareRevisionTask readHardwareRevisionTask) {
        hardwareRevHolder = readHardwareRevisionTask;
    }

    @Override
    public void onFail(Object arg) {
        AlfredError error = (AlfredError) arg;
        hardwareRevHolder.outer.error("getHardwareRevTask failed!(%s)", error.toDescription());

        // 完成本task执行，继续后续步骤。
        hardwareRevHolder.outer.scheduleTask(hardwareRevHolder.outer.readSoftwareRevision);
    }

    @Override
    public void onSucc(Object arg) {
        final byte[] body = (byte[]) arg;

        final String hardwareRev = CommonUtils.toPrintableString(body);

        hardwareRevHolder.outer.trace("We got hardwareRev \"%s\"", hardwareRev);

        // Comparing first means pendingCodes only gains "hardversion" when the lock reports a new
        // value.
        if (!TextUtils.equals(hardwareRevHolder.outer.lock.getExt().getHardwareVer(), hardwareRev)) {
            hardwareRevHolder.outer.lock.getExt().setHardwareVer(hardwareRev);
            hardwareRevHolder.outer.pendingCodes
                    .put("hardversion", hardwareRevHolder.outer.lock.getExt().getHardwareVer());
        }

        // 完成本task执行，继续后续步骤。
        hardwareRevHolder.outer.scheduleTask(hardwareRevHolder.outer.readSoftwareRevision);
    }
}
