/*
 * Holds the outcome of an OkHttp call: data on success or a Throwable on failure, with the Call
 * and Response when they exist. The two static factories fill one side each. getCode and
 * getMessage read the response and fall back to -1 and null when there is none.
 */
package com.elrifen.library.model2;

import okhttp3.Call;
import okhttp3.Response;

public final class HttpResult<T> {

    public T data;

    public Call call;
    public Response response;
    public Throwable error;

    /**
     * The factories use raw types, so data is assigned without a compile-time check against T.
     */
    public static HttpResult success(Object data, Call call, Response response) {
        HttpResult httpResult = new HttpResult();
        httpResult.data = data;
        httpResult.call = call;
        httpResult.response = response;
        return httpResult;
    }

    public static HttpResult failure(Call call, Response response, Throwable error) {
        HttpResult httpResult = new HttpResult();
        httpResult.call = call;
        httpResult.response = response;
        httpResult.error = error;
        return httpResult;
    }

    public final int getCode() {
        return this.response == null ? -1 : response.code();
    }

    public final String getMessage() {
        return this.response == null ? null : response.message();
    }
}
