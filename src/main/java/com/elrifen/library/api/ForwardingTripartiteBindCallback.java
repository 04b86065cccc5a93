/*
 * Relays responses typed as TripartiteBindResponse to an ApiCallback of the same type, passing
 * each HttpResult through as received.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.TripartiteBindResponse;
import com.elrifen.library.model2.HttpResult;
import com.elrifen.library.net.ApiCallback;

public final class ForwardingTripartiteBindCallback extends JsonCallback<ResponseBean<TripartiteBindResponse>> {
    /**
     * Needs a non-null value, because onSuccess and onError both call it directly, so a null
     * delegate throws a NullPointerException.
     */
    public final ApiCallback<TripartiteBindResponse> delegate;

    public ForwardingTripartiteBindCallback(ApiCallback<TripartiteBindResponse> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onSuccess(HttpResult<ResponseBean<TripartiteBindResponse>> result) {
        delegate.onSuccess(result);
    }

    /**
     * Errors reach the delegate unchanged too.
     */
    @Override
    public final void onError(HttpResult<ResponseBean<TripartiteBindResponse>> result) {
        delegate.onError(result);
    }
}
