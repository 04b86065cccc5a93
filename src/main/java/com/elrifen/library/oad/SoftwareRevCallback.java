/*
 * Handles the software revision read that opens the check stage. On success it stores the
 * printable revision on the lock's extension data. On success or failure it schedules the
 * updater's firmware revision read 5 seconds later, so the check goes on either way.
 */
package com.elrifen.library.oad;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

public final class SoftwareRevCallback implements AlfredCallback<byte[], AlfredError> {
    public final OadUpdater updater;

    public SoftwareRevCallback(OadUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onSucc(byte[] data) {
        String softwareRev = CommonUtils.toPrintableString(data);
        updater.LOGI("# Step%d. We got softwareRev: %s", updater.step, softwareRev);
        updater.lock.getExt().setSoftwareVer(softwareRev);
        TaskBase.postTask(5000, updater.readFirmwareRevTask);
    }

    @Override
    public void onFail(AlfredError error) {
        updater.LOGW("# Step%d. Get softwareRev failed!(\"%s\")",
                updater.step, error.toDescription());
        TaskBase.postTask(5000, updater.readFirmwareRevTask);
    }
}
