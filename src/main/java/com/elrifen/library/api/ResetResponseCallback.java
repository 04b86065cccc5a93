/*
 * Relays each JSON-object response to an ApiCallback exactly as received, adding no handling of
 * its own.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model2.HttpResult;
import com.elrifen.library.net.ApiCallback;
import com.google.gson.JsonObject;

public final class ResetResponseCallback extends JsonCallback<ResponseBean<JsonObject>> {
    /**
     * Has to be non-null, since both overrides call it without a guard and would throw on the
     * first result.
     */
    public final ApiCallback<JsonObject> delegate;

    public ResetResponseCallback(ApiCallback<JsonObject> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onSuccess(HttpResult<ResponseBean<JsonObject>> result) {
        delegate.onSuccess(result);
    }

    @Override
    public final void onError(HttpResult<ResponseBean<JsonObject>> result) {
        delegate.onError(result);
    }
}
