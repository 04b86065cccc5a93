/*
 * Ends a gateway deletion: whatever /v1/remove returns, wipeData runs, so the caller is reported
 * success and the deleter is released for the next deletion.
 */
package com.elrifen.library.device;

import com.elrifen.library.model.CloudError;
import com.elrifen.library.net.ApiCallback;
import com.google.gson.JsonObject;

/**
 * Callback of gateway removal; wipes the device data either way.
 * path: /v1/remove
 */
public final class DeviceRefreshCallback extends ApiCallback<JsonObject> {

    public final DeviceDeleter deleter;

    public DeviceRefreshCallback(final DeviceDeleter deleter) {
        super();
        this.deleter = deleter;
    }

    @Override
    public final void onFail(final CloudError cloudError) {
        deleter.wipeData();
    }

    @Override
    public final void onSucc(final JsonObject jsonObject) {
        deleter.wipeData();
    }
}
