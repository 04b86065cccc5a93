/*
 * Relays responses carrying a SubdeviceResultBean to an ApiCallback of that type, passing the full
 * HttpResult on both success and error.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.SubdeviceResultBean;
import com.elrifen.library.model2.HttpResult;
import com.elrifen.library.net.ApiCallback;

public final class SubdeviceResultCallback extends JsonCallback<ResponseBean<SubdeviceResultBean>> {
    /**
     * Used without a null check in both overrides, so a null delegate throws a
     * NullPointerException on the first result.
     */
    public final ApiCallback<SubdeviceResultBean> delegate;

    public SubdeviceResultCallback(ApiCallback<SubdeviceResultBean> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onSuccess(HttpResult<ResponseBean<SubdeviceResultBean>> result) {
        delegate.onSuccess(result);
    }

    @Override
    public final void onError(HttpResult<ResponseBean<SubdeviceResultBean>> result) {
        delegate.onError(result);
    }
}
