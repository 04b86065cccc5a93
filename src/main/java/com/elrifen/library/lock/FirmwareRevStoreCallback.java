/*
 * Handles the firmware revision step in the manager's read chain. The printable revision string
 * replaces kdsLock's stored firmware version only when the two differ; no pending code is recorded
 * here. Either outcome schedules readHardwareVersionTask, so the chain continues after a failed
 * read.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

public final class FirmwareRevStoreCallback implements AlfredCallback {

    public final KdsLockManager.ReadFirmwareVersionTask firmwareRevHolder;

    public FirmwareRevStoreCallback(KdsLockManager.ReadFirmwareVersionTask readFirmwareVersionTask) {
        firmwareRevHolder = readFirmwareVersionTask;
    }

    @Override
    public void onFail(Object arg) {
        AlfredError error = (AlfredError) arg;
        firmwareRevHolder.outer.error("getFirmwareRevTask failed!(%s)", error.toDescription());

        // 完成本task执行，继续后续步骤。
        firmwareRevHolder.outer.scheduleTask(firmwareRevHolder.outer.readHardwareVersionTask);
    }

    @Override
    public void onSucc(Object arg) {
        final byte[] body = (byte[]) arg;

        final String firmwareRev = CommonUtils.toPrintableString(body);

        firmwareRevHolder.outer.trace("We got firmwareRev \"%s\"", firmwareRev);

        // An equal value leaves ext untouched, so repeated reads of the same revision cause no
        // writes.
        if (!TextUtils.equals(firmwareRevHolder.outer.kdsLock.getExt().getFirmwareVer(), firmwareRev)) {
            firmwareRevHolder.outer.kdsLock.getExt().setFirmwareVer(firmwareRev);
        }

        // 完成本task执行，继续后续步骤。
        firmwareRevHolder.outer.scheduleTask(firmwareRevHolder.outer.readHardwareVersionTask);
    }
}
