/*
 * Relays update-query responses, typed as UpdateQueryResultBean, to an ApiCallback without
 * inspecting them.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.core.model.UpdateQueryResultBean;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model2.HttpResult;
import com.elrifen.library.net.ApiCallback;

public final class ForwardingUpdateQueryCallback extends JsonCallback<ResponseBean<UpdateQueryResultBean>> {
    /**
     * Unlike the null-safe callbacks in this package, this one calls the delegate unconditionally,
     * so it must be non-null.
     */
    public final ApiCallback<UpdateQueryResultBean> delegate;

    public ForwardingUpdateQueryCallback(ApiCallback<UpdateQueryResultBean> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onSuccess(HttpResult<ResponseBean<UpdateQueryResultBean>> result) {
        delegate.onSuccess(result);
    }

    /**
     * Error results follow the same route through onError.
     */
    @Override
    public final void onError(HttpResult<ResponseBean<UpdateQueryResultBean>> result) {
        delegate.onError(result);
    }
}
