// Stand-in for the OkGo HTTP library's GET request.
package com.elrifen.library.core.net.okgo.request;

import com.elrifen.library.core.net.okgo.request.base.Request;

import okhttp3.RequestBody;

public class GetRequest<T> extends Request<T, GetRequest<T>> {
    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected RequestBody body() {
        return null;
    }

    @Override
    protected okhttp3.Request.Builder method(RequestBody body) {
        return new okhttp3.Request.Builder().get();
    }
}
