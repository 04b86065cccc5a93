/*
 * Serves as the handler KeepAliveApi passes for each keepalive post. With both overrides empty, a
 * failed keepalive is not reported to any caller.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model2.HttpResult;
import com.google.gson.JsonObject;

// Keepalive responses are ignored
public final class KeepAliveCallback extends JsonCallback<ResponseBean<JsonObject>> {

    @Override
    public final void onSuccess(HttpResult<ResponseBean<JsonObject>> result) {
    }

    @Override
    public final void onError(HttpResult<ResponseBean<JsonObject>> result) {
    }
}
