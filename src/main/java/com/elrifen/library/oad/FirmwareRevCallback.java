/*
 * Handles the firmware revision read that ends the check stage. On success it stores the printable
 * revision on the lock's extension data. On either outcome it calls postSuccess, so the updater
 * advances.
 */
package com.elrifen.library.oad;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

public final class FirmwareRevCallback implements AlfredCallback<byte[], AlfredError> {
    public final OadUpdater updater;

    public FirmwareRevCallback(OadUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onSucc(byte[] data) {
        String firmwareRev = CommonUtils.toPrintableString(data);
        updater.LOGI("# Step%d. We got firmwareRev: %s", updater.step, firmwareRev);
        updater.lock.getExt().setFirmwareVer(firmwareRev);
        updater.postSuccess();
    }

    @Override
    public void onFail(AlfredError error) {
        updater.LOGW("# Step%d. Get firmwareRev failed!(\"%s\")",
                updater.step, error.toDescription());
        // A failed read still advances, so a missing firmware revision never blocks an update that
        // has otherwise finished.
        updater.postSuccess();
    }
}
