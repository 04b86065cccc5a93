/*
 * Handles the firmware revision step in the controller's read chain. The reply body becomes a
 * printable string; when it differs from the stored firmware version, it replaces that version in
 * the lock's ext and is queued in pendingCodes under "fwversion". Success and failure both
 * schedule readHardwareRevision next, so a failed read only logs and never stops the chain.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

public final class FirmwareRevReadCallback implements AlfredCallback {

    public final KdsLockController.ReadFirmwareRevisionTask firmwareRevHolder;

    public FirmwareRevReadCallback(KdsLockController.ReadFirmwareRevisionTask readFirmwareRevisionTask) {
        firmwareRevHolder = readFirmwareRevisionTask;
    }

    @Override
    public void onFail(Object arg) {
        AlfredError error = (AlfredError) arg;
        firmwareRevHolder.outer.error("getFirmwareRevTask failed!(%s)", error.toDescription());

        // 完成本task执行，继续后续步骤。
        firmwareRevHolder.outer.scheduleTask(firmwareRevHolder.outer.readHardwareRevision);
    }

    @Override
    public void onSucc(Object arg) {
        final byte[] body = (byte[]) arg;

        final String firmwareRev = CommonUtils.toPrintableString(body);

        firmwareRevHolder.outer.trace("We got firmwareRev \"%s\"", firmwareRev);

        // Writing only on change keeps pendingCodes limited to real differences; for example, a
        // stored "1.0" and a read "1.0" add nothing.
        if (!TextUtils.equals(firmwareRevHolder.outer.lock.getExt().getFirmwareVer(), firmwareRev)) {
            firmwareRevHolder.outer.lock.getExt().setFirmwareVer(firmwareRev);
            firmwareRevHolder.outer.pendingCodes
                    .put("fwversion", firmwareRevHolder.outer.lock.getExt().getFirmwareVer());
        }

        // 完成本task执行，继续后续步骤。
        firmwareRevHolder.outer.scheduleTask(firmwareRevHolder.outer.readHardwareRevision);
    }
}
