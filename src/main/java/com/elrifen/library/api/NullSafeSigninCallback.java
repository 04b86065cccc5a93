/*
 * Forwards sign-in responses, typed as SigninBean, to an ApiCallback when one was given and drops
 * them otherwise.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.SigninBean;
import com.elrifen.library.model2.HttpResult;
import com.elrifen.library.net.ApiCallback;

public final class NullSafeSigninCallback extends JsonCallback<ResponseBean<SigninBean>> {

    /**
     * Null is allowed, because onSuccess and onError check it first, so passing null sends the
     * result nowhere without throwing.
     */
    public final ApiCallback<SigninBean> delegate;

    public NullSafeSigninCallback(ApiCallback<SigninBean> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onSuccess(HttpResult<ResponseBean<SigninBean>> result) {
        if (delegate != null) {
            delegate.onSuccess(result);
        }
    }
    /**
     * The error path uses the same guard.
     */
    @Override
    public final void onError(HttpResult<ResponseBean<SigninBean>> result) {
        if (delegate != null) {
            delegate.onError(result);
        }
    }
}
