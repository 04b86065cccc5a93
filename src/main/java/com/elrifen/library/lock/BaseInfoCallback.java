package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.AlfredLockModel;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.model.AlfredError;

/**
 * Success and failure continue the same way: ML2 and DB1S go to the parameter read with the retry
 * flag, and other models update lock info when retrying or read the system ID otherwise. A failure
 * is only logged.
 */
public final class BaseInfoCallback implements AlfredCallback {
    public final KdsLockManager.BaseInfoTask owner;
    public final boolean retry;

    public BaseInfoCallback(KdsLockManager.BaseInfoTask owner, boolean retry) {
        this.owner = owner;
        this.retry = retry;
    }

    @Override
    public void onFail(Object error) {
        AlfredError errorBean = (AlfredError) error;
        owner.owner.error("doGetBaseInfo failed!(%s)", errorBean.toDescription());

        if (AlfredLockModel.isDeviceML2(owner.owner.deviceName) || AlfredLockModel.isDeviceDB1S(owner.owner.deviceName)) {
            // The retry flag travels to the parameter-info task as its params.
            owner.owner.readParameterInfoTask.params = new Boolean[]{retry};
            owner.owner.scheduleTask(owner.owner.readParameterInfoTask);
        } else {
            if (retry) {
                owner.owner.updateLockInfo();
            } else {
                owner.owner.scheduleTask(owner.owner.readSystemIdTask);
            }
        }
    }

    @Override
    public void onSucc(Object data) {
        byte[] baseInfo = (byte[]) data;
        // Each success replaces any earlier KdsLock with a new one built from the base info bytes.
        owner.owner.kdsLock = new KdsLock();
        owner.owner.kdsLock.setBaseInfo(baseInfo);

        if (AlfredLockModel.isDeviceML2(owner.owner.deviceName) || AlfredLockModel.isDeviceDB1S(owner.owner.deviceName)) {
            owner.owner.readParameterInfoTask.params = new Boolean[]{retry};
            owner.owner.scheduleTask(owner.owner.readParameterInfoTask);

        } else {
            if (retry) {
                owner.owner.updateLockInfo();
            } else {
                owner.owner.scheduleTask(owner.owner.readSystemIdTask);
            }
        }
    }
}
