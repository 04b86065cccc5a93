/*
 * Forwards a JsonObject response to an ApiCallback unchanged, for both error and success. The
 * callback has to be non-null, since neither method checks it before the call.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model2.HttpResult;
import com.google.gson.JsonObject;

public final class JsonCallbackForwarder extends JsonCallback<ResponseBean<JsonObject>> {
    public final ApiCallback callback;

    public JsonCallbackForwarder(ApiCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onError(HttpResult<ResponseBean<JsonObject>> result) {
        callback.onError(result);
    }

    @Override
    public final void onSuccess(HttpResult<ResponseBean<JsonObject>> result) {
        callback.onSuccess(result);
    }
}
