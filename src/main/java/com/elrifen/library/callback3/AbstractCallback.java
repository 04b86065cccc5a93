/*
 * Gives every Callback method except onSuccess and convertResponse an empty body, so a concrete
 * subclass only has to supply the success handler and the conversion of the response body.
 */
package com.elrifen.library.callback3;

import com.elrifen.library.core.net.okgo.model.Progress;
import com.elrifen.library.core.net.okgo.request.base.Request;
import com.elrifen.library.model2.HttpResult;

/**
 * 描    述：Callback 的默认空实现
 */
public abstract class AbstractCallback<T> implements Callback<T> {

    @Override
    public void onStart(Request<T, ? extends Request> request) {}

    @Override
    public void onCacheSuccess(HttpResult<T> result) {}

    @Override
    public void uploadProgress(Progress progress) {}

    @Override
    public void downloadProgress(Progress progress) {}

    @Override
    public void onError(HttpResult<T> result) {
        Throwable throwable = result.error;
    }

    @Override
    public void onFinish() {}
}
