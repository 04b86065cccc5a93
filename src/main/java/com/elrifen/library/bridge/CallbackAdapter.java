/*
 * Adapts an internal ApiCallback to the public INetCallback: success is forwarded with a null
 * payload, dropping the reply body, and failure as the cloud error's code and message. A null
 * callback makes both calls do nothing.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.INetCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

/**
 * 内部回调适配类
 */
public final class CallbackAdapter extends ApiCallback {
    public final INetCallback callback;

    public CallbackAdapter(INetCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onSucc(Object o) {
        JsonObject result = (JsonObject)o;
        if(callback != null)
            callback.onSuccess(null);
    }

    @Override
    public final void onFail(Object o) {
        CloudError error = (CloudError)o;
        if (callback != null)
            callback.onError(error.getCode(), error.getMsg());
    }

}
