// Stand-in for the OkGo HTTP library's request base (not served by any registry): the members the
// SDK calls, over OkHttp. Callbacks run on the main looper, as OkGo's do.
package com.elrifen.library.core.net.okgo.request.base;

import com.elrifen.library.callback3.Callback;
import com.elrifen.library.http.Executors2;
import com.elrifen.library.model2.HttpResult;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class Request<T, R extends Request> {
    public String url;
    public Object tag;
    public Callback<T> callback;

    public Request(String url) {
        this.url = url;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    protected abstract okhttp3.Request.Builder method(RequestBody body);

    protected abstract RequestBody body();

    public Call getCall() {
        RequestBody body = body();
        okhttp3.Request request = method(body == null ? null : new RequestBodyWrapper(body))
                .url(url).tag(tag).build();
        return Executors2.Holder.instance.okHttpClient.newCall(request);
    }

    public Response execute() throws IOException {
        return getCall().execute();
    }

    /**
     * The global cache mode and retry count are not applied here, while OkGo runs the call through
     * its cache policy and retries it up to the set count.
     */
    public void execute(final Callback callback) {
        this.callback = callback;
        final Executors2.MainThread main = Executors2.MainThread.instance;
        main.handler.post(() -> callback.onStart(this));
        getCall().enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                post(HttpResult.failure(call, null, e), false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    Object data = callback.convertResponse(response);
                    post(HttpResult.success(data, call, response), true);
                } catch (Throwable t) {
                    post(HttpResult.failure(call, response, t), false);
                }
            }

            private void post(HttpResult<T> result, boolean ok) {
                main.handler.post(() -> {
                    if (ok) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(result);
                    }
                    callback.onFinish();
                });
            }
        });
    }
}
