/*
 * Relays command-result responses to an ApiCallback of CommandResultBean, leaving parsing and
 * error handling to the delegate.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model.CommandResultBean;
import com.elrifen.library.model2.HttpResult;
import com.elrifen.library.net.ApiCallback;

public final class ForwardingCommandResultCallback extends JsonCallback<ResponseBean<CommandResultBean>> {
    /**
     * No null check guards it in either override, so a null delegate fails with a
     * NullPointerException on the first result.
     */
    public final ApiCallback<CommandResultBean> delegate;

    public ForwardingCommandResultCallback(ApiCallback<CommandResultBean> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onSuccess(HttpResult<ResponseBean<CommandResultBean>> result) {
        delegate.onSuccess(result);
    }

    @Override
    public final void onError(HttpResult<ResponseBean<CommandResultBean>> result) {
        delegate.onError(result);
    }
}
