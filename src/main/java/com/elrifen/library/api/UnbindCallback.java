/*
 * Receives DeviceUnbindApi's unbind responses and forwards them to an optional ApiCallback,
 * dropping them when none was given.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model2.HttpResult;
import com.elrifen.library.net.ApiCallback;
import com.google.gson.JsonObject;

public final class UnbindCallback extends JsonCallback<ResponseBean<JsonObject>> {

    /**
     * May be null, so unbindDevice can be called without a callback. Both overrides check it
     * before forwarding.
     */
    public final ApiCallback<JsonObject> delegate;

    public UnbindCallback(ApiCallback<JsonObject> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onSuccess(HttpResult<ResponseBean<JsonObject>> result) {
        if (delegate != null) {
            delegate.onSuccess(result);
        }
    }

    /**
     * A null delegate means an unbind failure is reported nowhere.
     */
    @Override
    public final void onError(HttpResult<ResponseBean<JsonObject>> result) {
        if (delegate != null) {
        delegate.onError(result);
        }
    }
}
