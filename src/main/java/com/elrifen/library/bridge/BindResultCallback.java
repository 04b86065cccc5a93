/*
 * Final step of a lock bind. On success it records the lock under its gateway in the repository's
 * device list, then marks the task succeeded on its owning binder; on failure it marks the task
 * failed with the cloud error.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

/**
 * 绑定结果回调
 */
public final class BindResultCallback extends ApiCallback {
    public final SubDeviceBinder.BindTask bindTask;

    public BindResultCallback(SubDeviceBinder.BindTask bindTask) {
        this.bindTask = bindTask;
    }

    @Override
    public final void onSucc(Object o) {
        JsonObject result = (JsonObject) o;
        DeviceRepositoryProxy proxy = DeviceRepositoryProxy.getInstance();
        proxy.repository.getDeviceList().assign(bindTask.master, bindTask.slave);
        bindTask.owner().taskSucceeded(bindTask.sequence);
    }

    @Override
    public final void onFail(Object o) {
        CloudError cloudError = (CloudError) o;
        bindTask.owner().taskFailed(bindTask.sequence, cloudError);
    }
}
