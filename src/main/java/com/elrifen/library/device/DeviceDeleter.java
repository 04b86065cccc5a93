/*
 * Deletes one device at a time through a chain of cloud calls and reports the result to one
 * callback. deleteDevice stores the ID, type and callback in public fields and posts /v1/unbind.
 * UnbindCallback and the callbacks it creates read those fields for each follow-up request. A
 * non-null callback field marks a deletion in progress.
 */
package com.elrifen.library.device;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.api.EmptyJsonCallback;
import com.elrifen.library.api.JsonCallbackRelay;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.net.Services;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceDeleter extends TaskBase {

    public static volatile DeviceDeleter instance;

    public String deviceId;
    public DeviceType deviceType;
    public AlfredCallback<Void, CloudError> callback;

    /**
     * Lazily created singleton; the volatile field lets the double check skip locking once the
     * instance exists.
     */
    public static DeviceDeleter getInstance() {
        if (instance == null) {
            synchronized (DeviceDeleter.class) {
                if (instance == null) {
                    instance = new DeviceDeleter();
                }
            }
        }
        return instance;
    }

    public final void deleteDevice(final String deviceId, final DeviceType type,
                                   final AlfredCallback<Void, CloudError> callback) {
        // A second request while one is running fails at once with code -1 and INTERNAL_ERROR, and
        // the running deletion is not affected.
        if (this.callback != null) {
            error("# deleteDeviceCallback is running!");
            callback.onFail(new CloudError(-1, AlfredError.INTERNAL_ERROR.name()));
            return;
        }

        trace("# Lock device deletion will start ...");
        this.deviceId = deviceId;
        this.deviceType = type;
        this.callback = callback;

        // Only a gateway sends reserves, taken from the slave IDs of the gateway the repository
        // currently holds. For other types, or when the gateway is not found, children stays null.
        List<String> children = null;
        if (type == DeviceType.GATEWAY) {
            final DeviceRepositoryProxy proxy = DeviceRepositoryProxy.getInstance();
            final Gateway gateway = (Gateway) proxy.repository.getDevice(this.deviceType, this.deviceId);
            if (gateway != null) {
                children = gateway.getSlavesID();
            }
        }

        final BaseApiClient client = Services.authEndpoints;
        final JSONObject body = new JSONObject();
        try {
            body.put("deviceId", this.deviceId);
            body.put("deviceType", this.deviceType.toValue());
            body.put("reserves", new JSONArray(children));
        } catch (JSONException ignored) {
        }
        final String url = client.resolveUrl("/v1/unbind");
        // The unbind outcome arrives through UnbindCallback, which owns the rest of the chain.
        new PostRequest<>(url).tag(client).upJson(client.wrapRequest(body))
                .execute(new JsonCallbackRelay(new UnbindCallback(this)));
    }

    /**
     * Final step of every follow-up path. deviceId is copied into the request before it is
     * cleared. The caller always gets success, and clearing callback lets deleteDevice accept the
     * next device; deviceType keeps its value.
     */
    public final void wipeData() {
        // This result does not affect subsequent operations
        final BaseApiClient client = Services.timeZoneApi;
        final ArrayList<String> ids = new ArrayList<>();
        ids.add(deviceId);
        final JSONObject body = new JSONObject();
        try {
            body.put("dids", new JSONArray(ids));
        } catch (JSONException ignored) {
        }
        final String url = client.resolveUrl("/v1/wipe-data");
        new PostRequest<>(url).tag(client).upJson(client.wrapRequest(body)).execute(new EmptyJsonCallback());

        if (callback != null) {
            callback.onSucc(null);
            callback = null;
        }
        deviceId = null;
    }

}
