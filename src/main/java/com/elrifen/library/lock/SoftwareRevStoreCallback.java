/*
 * Handles the last step of the manager's device-information chain. The printable software revision
 * replaces kdsLock's stored software version only when the two differ. Success and failure both
 * call updateLockInfo directly, so the collected model and revision values are applied even after
 * a failed read.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

public final class SoftwareRevStoreCallback implements AlfredCallback {

    public final KdsLockManager.ReadSoftwareVersionTask softwareRevHolder;

    public SoftwareRevStoreCallback(KdsLockManager.ReadSoftwareVersionTask readSoftwareVersionTask) {
        softwareRevHolder = readSoftwareVersionTask;
    }

    @Override
    public void onFail(Object arg) {
        AlfredError error = (AlfredError) arg;
        softwareRevHolder.outer.error("getSoftwareRevTask failed!(%s)", error.toDescription());

        softwareRevHolder.outer.updateLockInfo();
    }

    @Override
    public void onSucc(Object arg) {
        final byte[] body = (byte[]) arg;

        final String softwareRev = CommonUtils.toPrintableString(body);

        softwareRevHolder.outer.trace("We got softwareRev \"%s\"", softwareRev);

        // Identical values skip the write, so the ext keeps its current software version.
        if (!TextUtils.equals(softwareRevHolder.outer.kdsLock.getExt().getSoftwareVer(), softwareRev)) {
            softwareRevHolder.outer.kdsLock.getExt().setSoftwareVer(softwareRev);
        }

        softwareRevHolder.outer.updateLockInfo();
    }
}
