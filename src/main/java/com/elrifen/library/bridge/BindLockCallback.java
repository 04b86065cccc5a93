/*
 * Turns a successful earlier step into a bind task. It looks up the lock by type and ID in the
 * shared device repository and submits a BindTask for it to the given binder. If the lock is not
 * in the repository, or the earlier step failed, the optional TaskCallback gets the error and no
 * task is queued.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.callback2.ResultCallback;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.wifidev.task.TaskCallback;

/**
 * 门锁回调
 */
public final class BindLockCallback implements ResultCallback {
    public final SubDeviceBinder gateway;
    public final DeviceType deviceType;
    public final String deviceId;
    public final TaskCallback callback;

    public BindLockCallback(SubDeviceBinder gateway, DeviceType deviceType, String deviceId, TaskCallback callback) {
        this.gateway = gateway;
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        this.callback = callback;
    }

    @Override
    public final void onSucc(Object o) {
        DeviceRepositoryProxy proxy = DeviceRepositoryProxy.getInstance();
        KdsLock nb = (KdsLock)proxy.repository.getDevice(deviceType, deviceId);
        // A missing lock is reported with code -1 and the illegal-device description.
        if (nb == null) {
            if (callback != null) {
                callback.onError(new CloudError(-1, AlfredError.ILLEGAL_DEVICE.toDescription()));
            }
            return;
        }
        gateway.submitTask(gateway.new BindTask(nb, callback));
    }

    @Override
    public final void onFail(Object o) {
        CloudError cloudError = (CloudError)o;
        if (callback != null) {
            callback.onError(cloudError);
        }
    }

}
