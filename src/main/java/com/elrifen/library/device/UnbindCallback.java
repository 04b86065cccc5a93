/*
 * Handles the /v1/unbind reply for DeviceDeleter and chooses the next step by the stored device
 * type. A failure ends the deletion with the server's error. A success starts the type-specific
 * follow-up, whose callbacks end in wipeData. All state is read from and cleared on the shared
 * deleter, not held here.
 */
package com.elrifen.library.device;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.api.GatewayRemoveResponseCallback;
import com.elrifen.library.api.LockUnbindResponseCallback;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.net.Services;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback of device unbinding.
 * path: /v1/unbind
 */
public final class UnbindCallback extends ApiCallback<JsonObject> {

    public final DeviceDeleter deleter;

    public UnbindCallback(final DeviceDeleter deviceDeleter) {
        super();
        deleter = deviceDeleter;
    }

    @Override
    public final void onFail(final CloudError cloudError) {
        // The caller is told of the failure once. Then callback and deviceId are cleared so the
        // deleter accepts a new request; deviceType keeps its old value.
        final AlfredCallback<Void, CloudError> callback = deleter.callback;
        if (callback != null) {
            callback.onFail(cloudError);
            deleter.callback = null;
        }
        deleter.deviceId = null;
    }

    @Override
    public final void onSucc(final JsonObject jsonObject) {
        // After the unbind succeeds, locks are unbound through signer and gateways are removed
        // through deviceUnbindApi. Other types only wipe the device data.
        switch (deleter.deviceType) {
            case WIFI_LOCK:
            case DOOR_LOCK: {
                final BaseApiClient client = Services.kdsLockApi;
                final String deviceId = deleter.deviceId;
                final ReloadCallback reloadCallback = new ReloadCallback(deleter);
                // The body is built and posted while holding the lock-service client's monitor, so
                // this does not interleave with other code synchronized on that client. The break
                // leaves the switch, so the gateway case does not also run.
                synchronized (client) {
                    final JSONObject body = new JSONObject();
                    try {
                        body.put("deviceid", deviceId);
                    } catch (JSONException ignored) {
                    }
                    final String url = client.resolveUrl("/v2/userdevs/unbind");
                    new PostRequest<>(url).tag(client).upJson(client.wrapRequest(body))
                            .execute(new LockUnbindResponseCallback(reloadCallback));
                    break;
                }
            }
            // Gateways go through /v1/remove with DeviceRefreshCallback, which calls wipeData on
            // either outcome.
            case GATEWAY: {
                final BaseApiClient client = Services.deviceUnbindApi;
                final String deviceId = deleter.deviceId;
                final DeviceRefreshCallback refreshCallback = new DeviceRefreshCallback(deleter);
                final JSONObject body = new JSONObject();
                try {
                    body.put("deviceId", deviceId);
                } catch (JSONException ignored) {
                }
                final String url = client.resolveUrl("/v1/remove");
                new PostRequest<>(url).tag(client).upJson(client.wrapRequest(body))
                        .execute(new GatewayRemoveResponseCallback(refreshCallback));
                break;
            }
            // Any other device type skips follow-up requests and finishes at once through
            // wipeData, which reports success.
            default: {
                deleter.wipeData();
                break;
            }
        }
    }

}
