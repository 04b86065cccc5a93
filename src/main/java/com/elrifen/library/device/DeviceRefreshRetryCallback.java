/*
 * Ends a lock deletion after the unbindDevice call made by ReloadCallback. Both outcomes call
 * wipeData, so the waiting caller gets success and the deleter is freed.
 */
package com.elrifen.library.device;

import com.elrifen.library.model.CloudError;
import com.elrifen.library.net.ApiCallback;
import com.google.gson.JsonObject;

/**
 * Callback of the door lock reload; wipes the device data either way.
 */
public final class DeviceRefreshRetryCallback extends ApiCallback<JsonObject> {

    public final DeviceDeleter deleter;

    public DeviceRefreshRetryCallback(final DeviceDeleter deleter) {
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
