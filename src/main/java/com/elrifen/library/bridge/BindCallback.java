/*
 * Second step of a lock bind: once the sub-bind request succeeds, it posts the final bind request
 * for the task's gateway and lock and passes that reply on to BindResultCallback. A failure at
 * this step ends the bind, reported to the task's owning binder under the task's sequence.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.api.DeviceBindCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.net.Services;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 子设备绑定回调
 */
public final class BindCallback extends ApiCallback {
    public final SubDeviceBinder.BindTask bindTask;

    public BindCallback(SubDeviceBinder.BindTask bindTask) {
        this.bindTask = bindTask;
    }

    @Override
    public final void onSucc(Object o) {
        JsonObject result = (JsonObject)o;
        BaseApiClient api = Services.deviceUnbindApi;
        JSONObject params = new JSONObject();
        try {
            // The gateway ID goes as deviceId and the lock ID as subDeviceId.
            params.put("deviceId", bindTask.master);
            params.put("subDeviceId", bindTask.slave);
        } catch (JSONException e) {}
        // The request is tagged with the lock ID, and its reply goes through DeviceBindCallback to
        // a BindResultCallback for the same task.
        String url = api.resolveUrl("/v1/bind");
        ((PostRequest) ((PostRequest) new PostRequest<>(url).tag(bindTask.slave)).upJson(api.wrapRequest(params)))
                .execute(new DeviceBindCallback(new BindResultCallback(bindTask)));
    }

    @Override
    public final void onFail(Object o) {
        CloudError cloudError = (CloudError)o;
        bindTask.owner().taskFailed(bindTask.sequence, cloudError);
    }

}
