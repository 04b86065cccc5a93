/*
 * Adapts a JSON response holding a list of KdsLockBean to an ApiCallback by passing error and
 * success results on unchanged. It is used by KdsLockApi.fetchBaseInfo, and the callback must be
 * non-null because neither method checks it.
 */
package com.elrifen.library.api;

import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model2.HttpResult;

import java.util.List;

public final class BaseInfoObserver extends JsonCallback<ResponseBean<List<KdsLockBean>>> {
    public final ApiCallback callback;

    public BaseInfoObserver(ApiCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onError(HttpResult<ResponseBean<List<KdsLockBean>>> result) {
        callback.onError(result);
    }

    @Override
    public final void onSuccess(HttpResult<ResponseBean<List<KdsLockBean>>> result) {
        callback.onSuccess(result);
    }
}
