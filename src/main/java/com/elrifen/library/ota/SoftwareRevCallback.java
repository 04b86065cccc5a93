/*
 * Handles the result of reading the lock's software revision during an update step. On success the
 * bytes become printable text, and a text that splits on "-" into exactly two parts sets the
 * lock's software and firmware versions. On failure the error is only logged. Both paths call
 * postSuccess, so the update goes on whether or not the read worked.
 */
package com.elrifen.library.ota;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.smartlock.cypress.CypressOtaUpdater;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

public final class SoftwareRevCallback implements AlfredCallback {
    public final CypressOtaUpdater owner;

    public SoftwareRevCallback(CypressOtaUpdater owner) {
        this.owner = owner;
    }

    @Override public final void onFail(Object obj) {
        // Assumes failures arrive as AlfredError; any other type throws ClassCastException here.
        AlfredError error = (AlfredError) obj;
        owner.LOGW("# Step%d. Get softwareRev failed!(\"%s\")",
                owner.step, error.toDescription());
        owner.postSuccess();
    }

    @Override public final void onSucc(Object obj) {
        byte[] buffer = (byte[]) obj;
        String softwareRev = CommonUtils.toPrintableString(buffer);
        owner.LOGI("# Step%d. We got softwareRev: %s", owner.step, softwareRev);

        String[] arr = softwareRev.split("-");
        // Example: "1.2-3.4" sets software 1.2 and firmware 3.4, while "1.2" or "1-2-3" leaves
        // both versions unchanged.
        if (arr.length == 2) {
            owner.lock.getExt().setSoftwareVer(arr[0]);
            owner.lock.getExt().setFirmwareVer(arr[1]);
        }
        owner.postSuccess();
    }
}
