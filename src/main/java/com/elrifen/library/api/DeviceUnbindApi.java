/*
 * Sends a POST to /v1/unbind naming a device and one of its sub-devices, and reports the outcome
 * through UnbindCallback to the caller's ApiCallback.
 */
package com.elrifen.library.api;

import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.BaseApiClient;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceUnbindApi extends BaseApiClient {

    public static String baseUrl;
    public static DeviceUnbindApi instance;

    public static synchronized DeviceUnbindApi getInstance() {
        if (instance == null) {
            instance = new DeviceUnbindApi();
        }
        return instance;
    }

    @Override
    public final String getBaseUrl() {
        return baseUrl;
    }

    public final void setBaseUrl(String url) {
        baseUrl = url;
    }

    public final void unbindDevice(String deviceId, String modelId, DeviceType type, ApiCallback<JsonObject> callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", deviceId);
            json.put("subDeviceId", modelId);
            // type must be non-null. A NullPointerException here is not the caught JSONException,
            // so it leaves the method before any request is sent.
            json.put("subDeviceType", type.toValue());
        } catch (JSONException e) {
        }
        String url = resolveUrl("/v1/unbind");
        new PostRequest<ResponseBean<JsonObject>>(url)
                .tag(modelId)
                .upJson(wrapRequest(json))
                .execute(new UnbindCallback(callback));
    }

}
