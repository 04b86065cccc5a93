/*
 * Relays TripartiteBindCheckResponse results to an ApiCallback of the same type. The callback
 * reads nothing from the result itself.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.TripartiteBindCheckResponse;
import com.elrifen.library.model2.HttpResult;
import com.elrifen.library.net.ApiCallback;

public final class ForwardingTripartiteBindCheckCallback extends JsonCallback<ResponseBean<TripartiteBindCheckResponse>> {
    /**
     * Must be non-null, because neither override guards the call.
     */
    public final ApiCallback<TripartiteBindCheckResponse> delegate;

    public ForwardingTripartiteBindCheckCallback(ApiCallback<TripartiteBindCheckResponse> delegate) {
        this.delegate = delegate;
    }

    /**
     * The whole HttpResult is handed over on success and error alike.
     */
    @Override
    public final void onSuccess(HttpResult<ResponseBean<TripartiteBindCheckResponse>> result) {
        delegate.onSuccess(result);
    }

    @Override
    public final void onError(HttpResult<ResponseBean<TripartiteBindCheckResponse>> result) {
        delegate.onError(result);
    }
}
