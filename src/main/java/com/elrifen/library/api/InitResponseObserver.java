/*
 * Forwards the SDK init response, a ResponseBean wrapping SdkInitResponseBean, to an ApiCallback
 * unchanged. A null callback is allowed, and both results are then dropped.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.SdkInitResponseBean;
import com.elrifen.library.model2.HttpResult;

public final class InitResponseObserver extends JsonCallback<ResponseBean<SdkInitResponseBean>> {
    public final ApiCallback callback;

    public InitResponseObserver(ApiCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onError(HttpResult<ResponseBean<SdkInitResponseBean>> result) {
        // Error and success each check for null on their own, so a callback-less observer can
        // still be passed to execute.
        if (callback != null) {
            callback.onError(result);
        }
    }

    @Override
    public final void onSuccess(HttpResult<ResponseBean<SdkInitResponseBean>> result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }
}
