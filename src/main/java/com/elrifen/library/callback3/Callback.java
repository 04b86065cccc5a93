package com.elrifen.library.callback3;

import com.elrifen.library.convert.Converter;
import com.elrifen.library.core.net.okgo.model.Progress;
import com.elrifen.library.core.net.okgo.request.base.Request;
import com.elrifen.library.model2.HttpResult;

/**
 * 描    述：网络请求的回调函数
 */
public interface Callback<T> extends Converter<T> {

    // 请求网络开始前
    void onStart(Request<T, ? extends Request> request);

    // 读取缓存成功
    void onCacheSuccess(HttpResult<T> result);

    // 请求失败
    void onError(HttpResult<T> result);

    // 请求结束后
    void onFinish();

    // 请求成功
    void onSuccess(HttpResult<T> result);

    // 上传Progress回调
    void uploadProgress(Progress progress);

    // 下载Progress回调
    void downloadProgress(Progress progress);
}
