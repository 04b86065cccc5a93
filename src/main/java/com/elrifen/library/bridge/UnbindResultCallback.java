/*
 * Last step of an unbind. On success it removes the lock from under its gateway in the
 * repository's device list, then marks the task succeeded on its owning binder; on failure it
 * marks the task failed with the cloud error.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

/**
 * 解绑结果回调
 */
public final class UnbindResultCallback extends ApiCallback {
    public final SubDeviceBinder.UnbindTask unbindTask;

    public UnbindResultCallback(SubDeviceBinder.UnbindTask unbindTask) {
        this.unbindTask = unbindTask;
    }

    @Override
    public final void onSucc(Object o) {
        JsonObject result = (JsonObject) o;
        DeviceRepositoryProxy proxy = DeviceRepositoryProxy.getInstance();
        proxy.repository.getDeviceList().unassign(unbindTask.master, unbindTask.slave);
        unbindTask.owner().taskSucceeded(unbindTask.sequence);
    }

    @Override
    public final void onFail(Object o) {
        CloudError cloudError = (CloudError) o;
        unbindTask.owner().taskFailed(unbindTask.sequence, cloudError);
    }

}
