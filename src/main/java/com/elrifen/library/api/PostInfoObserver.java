/*
 * Passes the post-info JsonObject response on to an ApiCallback as is. When no callback is given,
 * the error and success results are both discarded.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model2.HttpResult;
import com.google.gson.JsonObject;

public final class PostInfoObserver extends JsonCallback<ResponseBean<JsonObject>> {
    public final ApiCallback callback;

    public PostInfoObserver(ApiCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onError(HttpResult<ResponseBean<JsonObject>> result) {
        // Checked on each call, so a missing callback quietly ends the request's reporting.
        if (callback != null) {
            callback.onError(result);
        }
    }

    @Override
    public final void onSuccess(HttpResult<ResponseBean<JsonObject>> result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }
}
