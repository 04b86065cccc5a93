/*
 * Handles the last revision read in the controller's chain. The printable software revision
 * replaces the stored version when it differs and is queued in pendingCodes under "softversion".
 * Both outcomes call fillLockInfo directly rather than scheduling another task, which ends the
 * revision reads.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

public final class SoftwareRevReadCallback implements AlfredCallback {

    public final KdsLockController.ReadSoftwareRevisionTask softwareRevHolder;

    public SoftwareRevReadCallback(KdsLockController.ReadSoftwareRevisionTask readSoftwareRevisionTask) {
        softwareRevHolder = readSoftwareRevisionTask;
    }

    @Override
    public void onFail(Object arg) {
        AlfredError error = (AlfredError) arg;
        softwareRevHolder.outer.error("getSoftwareRevTask failed!(%s)", error.toDescription());

        softwareRevHolder.outer.fillLockInfo();
    }

    @Override
    public void onSucc(Object arg) {
        final byte[] body = (byte[]) arg;

        final String softwareRev = CommonUtils.toPrintableString(body);

        softwareRevHolder.outer.trace("We got softwareRev \"%s\"", softwareRev);

        // Comparing first means "softversion" enters pendingCodes only when the reported revision
        // is new.
        if (!TextUtils.equals(softwareRevHolder.outer.lock.getExt().getSoftwareVer(), softwareRev)) {
            softwareRevHolder.outer.lock.getExt().setSoftwareVer(softwareRev);
            softwareRevHolder.outer.pendingCodes
                    .put("softversion", softwareRevHolder.outer.lock.getExt().getSoftwareVer());
        }

        softwareRevHolder.outer.fillLockInfo();
    }
}
