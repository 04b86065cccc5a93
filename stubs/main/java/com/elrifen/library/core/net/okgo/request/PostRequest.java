// Stand-in for the OkGo HTTP library's POST request: a JSON body set with upJson.
package com.elrifen.library.core.net.okgo.request;

import com.elrifen.library.core.net.okgo.model.HttpParams;
import com.elrifen.library.core.net.okgo.request.base.Request;

import org.json.JSONObject;

import okhttp3.RequestBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {
    private String json = "";

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest<T> upJson(JSONObject jsonObject) {
        json = jsonObject.toString();
        return this;
    }

    @Override
    protected RequestBody body() {
        return RequestBody.create(HttpParams.MEDIA_TYPE_JSON, json);
    }

    @Override
    protected okhttp3.Request.Builder method(RequestBody body) {
        return new okhttp3.Request.Builder().post(body);
    }
}
