/*
 * Passes the show-log JsonObject response on to an ApiCallback unchanged. fetchLogs uses it, and
 * the callback must be non-null because it is called directly.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model2.HttpResult;
import com.google.gson.JsonObject;

public final class ShowLogObserver extends JsonCallback<ResponseBean<JsonObject>> {
    public final ApiCallback callback;

    public ShowLogObserver(ApiCallback callback) {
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
