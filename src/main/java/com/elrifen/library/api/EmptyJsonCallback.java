/*
 * Receives a parsed ResponseBean<JsonObject> response and discards it. The only constructor sets
 * the final callback field to null, so the null checks in both handlers always skip the forwarding
 * calls.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model2.HttpResult;
import com.google.gson.JsonObject;

public final class EmptyJsonCallback extends JsonCallback<ResponseBean<JsonObject>> {

    public final ApiCallback callback;

    public EmptyJsonCallback() {
        callback = null;
    }


    @Override
    public void onSuccess(HttpResult<ResponseBean<JsonObject>> response) {
        if (callback != null) {
            callback.onSuccess(response);
        }
    }

    @Override
    public void onError(HttpResult<ResponseBean<JsonObject>> response) {
        if (callback != null) {
            callback.onError(response);
        }
    }
}
