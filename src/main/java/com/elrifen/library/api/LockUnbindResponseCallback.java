/*
 * Relays the parsed HttpResult of a ResponseBean<JsonObject> reply to an ApiCallback without
 * looking inside it, keeping success and failure apart. Constructing it with a null callback is
 * allowed and simply makes the reply go nowhere.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model2.HttpResult;
import com.google.gson.JsonObject;

public final class LockUnbindResponseCallback extends JsonCallback<ResponseBean<JsonObject>> {

    public final ApiCallback callback;

    public LockUnbindResponseCallback(ApiCallback callback) {
        this.callback = callback;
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
