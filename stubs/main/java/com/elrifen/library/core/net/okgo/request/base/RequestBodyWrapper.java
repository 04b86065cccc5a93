// Stand-in for the OkGo HTTP library's body wrapper: every request body goes out wrapped, and the
// token-refresh interceptor swaps the inner body in place.
package com.elrifen.library.core.net.okgo.request.base;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class RequestBodyWrapper extends RequestBody {
    public RequestBody requestBody;

    public RequestBodyWrapper(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        requestBody.writeTo(sink);
    }
}
