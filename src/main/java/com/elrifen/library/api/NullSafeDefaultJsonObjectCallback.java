/*
 * Offers a JSON-object response handler that takes no ApiCallback, so its guarded forwarding has
 * no target and results end here.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model2.HttpResult;
import com.elrifen.library.net.ApiCallback;
import com.google.gson.JsonObject;

/**
 * Default callback with no delegate.
 */

public final class NullSafeDefaultJsonObjectCallback extends JsonCallback<ResponseBean<JsonObject>> {

    public NullSafeDefaultJsonObjectCallback() {
        // The final field must be assigned here. Leaving it null means both null checks below
        // fail, and each callback returns without action.
        this.delegate = null;
    }

    public final ApiCallback<JsonObject> delegate;

    @Override
    public final void onSuccess(HttpResult<ResponseBean<JsonObject>> result) {
        if (delegate != null) {
            delegate.onSuccess(result);
        }
    }
    @Override
    public final void onError(HttpResult<ResponseBean<JsonObject>> result) {
        if (delegate != null) {
            delegate.onError(result);
        }
    }
}
