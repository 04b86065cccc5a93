/*
 * Relays responses carrying a single KdsLockBean to an ApiCallback, unchanged.
 */
package com.elrifen.library.api;

import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model2.HttpResult;
import com.elrifen.library.net.ApiCallback;

public final class ForwardingKdsLockCallback extends JsonCallback<ResponseBean<KdsLockBean>> {
    /**
     * Final and set once. Both overrides call it without a null check, so a null delegate throws
     * on the first result.
     */
    public final ApiCallback<KdsLockBean> delegate;

    public ForwardingKdsLockCallback(ApiCallback<KdsLockBean> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onSuccess(HttpResult<ResponseBean<KdsLockBean>> result) {
        delegate.onSuccess(result);
    }

    /**
     * Error results go to the delegate as received.
     */
    @Override
    public final void onError(HttpResult<ResponseBean<KdsLockBean>> result) {
        delegate.onError(result);
    }
}
