/*
 * Exposes one gateway as a bridge. It hands out remote lock commanders for subdevices, fetches the
 * supported time zones, and sends restart, reset and time-config POST requests whose JSON bodies
 * are built from the gateway's device id. Pairing and unpairing first look the target lock up in
 * the shared device repository. A known lock goes to submitTask as a BindTask or UnbindTask; an
 * unknown one triggers a repository refresh whose callback carries this manager, the type, the id
 * and the task callback. Results reach callers through INetCallback, adapted from TaskCallback or
 * from the per-request callback classes.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.IBridgeManager;
import com.elrifen.library.ILockRemoteManager;
import com.elrifen.library.INetCallback;
import com.elrifen.library.api.ResetResponseCallback;
import com.elrifen.library.api.RestartResponseCallback;
import com.elrifen.library.api.TimeConfigResponseCallback;
import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.net.Services;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.lock.RemoteLockCommander;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredTimeZone;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.wifidev.task.TaskCallback;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge facade over one gateway. Time-zone state comes from TimeZoneDeviceBase, and pairing work
 * is queued through submitTask.
 */
public final class BridgeManager extends TimeZoneDeviceBase implements IBridgeManager {
    public BridgeManager(Gateway gateway) {
        super(gateway);
    }

    @Override
    public AlfredBridge getAccessDevice() {
        return getBridge();
    }

    @Override
    public ILockRemoteManager getSubdeviceLock(String targetDeviceId, DeviceType targetType) {
        // A new RemoteLockCommander is built on every call, bound to this bridge's gateway and the given
        // target id and type.
        return new RemoteLockCommander(gateway, targetDeviceId, targetType);
    }

    @Override
    public void getTimeZoneSupports(INetCallback<List<AlfredTimeZone>> callback) {
        // Each call starts a fresh TimeZoneTask that holds the callback, so nothing is cached
        // between calls.
        new TimeZoneTask(callback).start();
    }

    @Override
    public void pairSubdevice(final INetCallback<AlfredBridge> resultCallback, String deviceId, DeviceType deviceType) {
        // Adapts task completion to the caller. Success reports the bridge as getBridge() returns
        // it when the task finishes, not when pairing began. Errors are split into code and
        // message, and a null resultCallback drops both outcomes.
        TaskCallback callback = new TaskCallback() {
            @Override
            public void onSuccess() {
                if (resultCallback != null) {
                    resultCallback.onSuccess(getBridge());
                }
            }

            @Override
            public void onError(CloudError error) {
                if (resultCallback != null) {
                    resultCallback.onError(error.getCode(), error.getMsg());
                }
            }
        };
        // The lookup is keyed by type and id, and any device found is used as a KdsLock for the
        // bind task.
        KdsLock bindLock = (KdsLock) DeviceRepositoryProxy.getInstance().repository.getDevice(deviceType, deviceId);
        if (bindLock == null) {
            // device not known locally yet: refresh the device list first
            DeviceRepositoryProxy.getInstance().repository.refreshDevices(new BindLockCallback(this, deviceType, deviceId, callback));
        } else {
            // For a known lock, the BindTask is handed to submitTask, and callback receives its
            // outcome from there.
            submitTask(new BindTask(bindLock, callback));
        }
    }


    @Override
    public void restart(INetCallback<Void> callback) {
        // Restart and restore go through deviceInfoApi, while setTimezone uses deviceUnbindApi.
        BaseApiClient client = Services.deviceInfoApi;
        String deviceId = gateway.getDeviceID();
        DeviceType type = gateway.getType();
        // RestartCallback maps the API's success or CloudError onto the caller's INetCallback, and
        // a success carries null.
        RestartCallback restartCallback = new RestartCallback(callback);
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", deviceId);
            // deviceType is sent in its toValue() form.
            body.put("deviceType", type.toValue());
        } catch (JSONException e) {
        }
        // resolveUrl builds the full address for this client's relative path, and wrapRequest
        // wraps the body before upJson posts it as JSON.
        String url = client.resolveUrl("/v1/restart");
        ((PostRequest) new PostRequest<>(url).upJson(client.wrapRequest(body))).execute(new RestartResponseCallback(restartCallback));
    }

    @Override
    public void restore(INetCallback<Void> callback) {
        BaseApiClient client = Services.deviceInfoApi;
        String deviceId = gateway.getDeviceID();
        DeviceType type = gateway.getType();
        RestoreCallback restoreCallback = new RestoreCallback(callback);
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", deviceId);
            body.put("deviceType", type.toValue());
        } catch (JSONException e) {
        }
        // The body is the same as for restart; only the path and the response callback differ, and
        // RestoreCallback maps the result.
        String url = client.resolveUrl("/v1/reset");
        ((PostRequest) new PostRequest<>(url).upJson(client.wrapRequest(body))).execute(new ResetResponseCallback(restoreCallback));
    }

    @Override
    public void setTimezone(INetCallback<Void> callback, AlfredTimeZone tz) {
        BaseApiClient client = Services.deviceUnbindApi;
        String deviceId = gateway.getDeviceID();
        String tzName = tz.getTzName();
        int tzValue = tz.getTzValue();
        boolean support = false;
        // tzDistrict is sent only when the gateway reports cloud time-zone support. For a gateway
        // without that support, tzName and tzValue go out as given and tzDistrict is sent as "".
        if (gateway.isSupportCloudTimeZone()) {
            support = true;
        }
        String tzDistrict = support ? tz.getTzDistrict() : "";
        CallbackAdapter adapter = new CallbackAdapter(callback);
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", deviceId);
            body.put("tzName", tzName);
            body.put("tzValue", tzValue);
            body.put("tzDistrict", tzDistrict);
            // autoAdjust is sent as 0 on every call, whatever time zone is passed.
            body.put("autoAdjust", 0);
        } catch (JSONException e) {
        }
        // Unlike restart and restore, this request is tagged with the client object before the
        // body is attached.
        String url = client.resolveUrl("/v1/time-config");
        ((PostRequest) ((PostRequest) new PostRequest<>(url).tag(client)).upJson(client.wrapRequest(body))).execute(new TimeConfigResponseCallback(adapter));
    }

    @Override
    public void unpairSubdevice(final INetCallback<AlfredBridge> resultCallback, String deviceId, DeviceType deviceType) {
        // This is the same adaptation as in pairSubdevice: success reports the current bridge,
        // errors are split into code and message, and a null resultCallback is ignored.
        TaskCallback callback = new TaskCallback() {
            @Override
            public void onSuccess() {
                if (resultCallback != null) {
                    resultCallback.onSuccess(getBridge());
                }
            }

            @Override
            public void onError(CloudError error) {
                if (resultCallback != null) {
                    resultCallback.onError(error.getCode(), error.getMsg());
                }
            }
        };
        KdsLock unbindLock = (KdsLock) DeviceRepositoryProxy.getInstance().repository.getDevice(deviceType, deviceId);
        if (unbindLock == null) {
            // device not known locally yet: refresh the device list first
            DeviceRepositoryProxy.getInstance().repository.refreshDevices(new UnbindLockCallback(this, deviceType, deviceId, callback));
        } else {
            // For a known lock, the UnbindTask goes through submitTask, and callback receives its
            // result.
            submitTask(new UnbindTask(unbindLock, callback));
        }
    }
}
