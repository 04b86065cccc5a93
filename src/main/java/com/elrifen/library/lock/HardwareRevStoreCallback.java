/*
 * Handles the hardware revision step in the manager's read chain. The printable revision string
 * overwrites kdsLock's stored hardware version only when it differs, without recording a pending
 * code. Either outcome schedules readSoftwareVersionTask, so a failed read does not end the chain.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

public final class HardwareRevStoreCallback implements AlfredCallback {

    public final KdsLockManager.ReadHardwareVersionTask hardwareRevHolder;

    public HardwareRevStoreCallback(KdsLockManager.ReadHardwareVersionTask readHardwareVersionTask) {
        hardwareRevHolder = readHardwareVersionTask;
    }

    @Override
    public void onFail(Object arg) {
        AlfredError error = (AlfredError) arg;
        hardwareRevHolder.outer.error("getHardwareRevTask failed!(%s)", error.toDescription());

        // 完成本task执行，继续后续步骤。
        hardwareRevHolder.outer.scheduleTask(hardwareRevHolder.outer.readSoftwareVersionTask);
    }

    @Override
    public void onSucc(Object arg) {
        final byte[] body = (byte[]) arg;

        final String hardwareRev = CommonUtils.toPrintableString(body);

        hardwareRevHolder.outer.trace("We got hardwareRev \"%s\"", hardwareRev);

        // An unchanged value is left as it is, so repeated identical reads do not rewrite ext.
        if (!TextUtils.equals(hardwareRevHolder.outer.kdsLock.getExt().getHardwareVer(), hardwareRev)) {
            hardwareRevHolder.outer.kdsLock.getExt().setHardwareVer(hardwareRev);
        }

        // 完成本task执行，继续后续步骤。
        hardwareRevHolder.outer.scheduleTask(hardwareRevHolder.outer.readSoftwareVersionTask);
    }
}
