/*
 * Second step of a lock deletion, after the lock-service unbind. Both outcomes make the same
 * unbindDevice call with the deleter's stored ID and type and pass DeviceRefreshRetryCallback. An
 * error at this step never reaches the caller as a failure.
 */
package com.elrifen.library.device;

import com.elrifen.library.model.CloudError;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.Services;
import com.google.gson.JsonObject;

/**
 * Callback of door lock unbinding; reloads the device either way.
 * path: /v2/userdevs/unbind
 */
public final class ReloadCallback extends ApiCallback<JsonObject> {

    public final DeviceDeleter deleter;

    public ReloadCallback(final DeviceDeleter deviceDeleter) {
        super();
        deleter = deviceDeleter;
    }

    @Override
    public final void onFail(final CloudError cloudError) {
        Services.deviceUnbindApi.unbindDevice(null, deleter.deviceId, deleter.deviceType, new DeviceRefreshRetryCallback(deleter));
    }

    @Override
    public final void onSucc(final JsonObject jsonObject) {
        Services.deviceUnbindApi.unbindDevice(null, deleter.deviceId, deleter.deviceType, new DeviceRefreshRetryCallback(deleter));
    }
}
