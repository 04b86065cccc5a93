/*
 * Forwards an HttpResult carrying a ResponseBean<SdcBean> to the ApiCallback it was built with,
 * without inspecting it. Success and failure each go to the matching method, and nothing happens
 * when the callback is null.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.SdcBean;
import com.elrifen.library.model2.HttpResult;

public final class SdcCallback extends JsonCallback<ResponseBean<SdcBean>> {

    public final ApiCallback callback;

    public SdcCallback(ApiCallback callback) {
        this.callback = callback;
    }


    @Override
    public void onSuccess(HttpResult<ResponseBean<SdcBean>> response) {
        if (callback != null) {
            callback.onSuccess(response);
        }
    }

    @Override
    public void onError(HttpResult<ResponseBean<SdcBean>> response) {
        if (callback != null) {
            callback.onError(response);
        }
    }
}
