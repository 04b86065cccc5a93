/*
 * Middle step of an unbind. Once the sub-unbind request succeeds, it calls unbindDevice for the
 * task's master, slave and lock type and passes that reply on to UnbindResultCallback. A failure
 * ends the task through its owning binder with the cloud error.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.Services;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

/**
 * 子设备解绑回调
 */
public final class UnbindStepCallback extends ApiCallback {
    public final SubDeviceBinder.UnbindTask unbindTask;

    public UnbindStepCallback(SubDeviceBinder.UnbindTask task) {
        unbindTask = task;
    }

    @Override
    public final void onSucc(Object o) {
        JsonObject result = (JsonObject)o;
        Services.deviceUnbindApi.unbindDevice(unbindTask.master, unbindTask.slave, unbindTask.lock.getType(),
                new UnbindResultCallback(unbindTask));
    }

    @Override
    public final void onFail(Object o) {
        CloudError cloudError = (CloudError)o;
        unbindTask.owner().taskFailed(unbindTask.sequence, cloudError);
    }

}
