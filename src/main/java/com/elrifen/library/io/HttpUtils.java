/*
 * Helpers for building OkHttp requests: a null check, appending URL-encoded query parameters to a
 * URL, and copying a header map onto a Request.Builder.
 */
package com.elrifen.library.io;

import com.elrifen.library.core.net.okgo.model.HttpHeaders;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Headers;
import okhttp3.Request;

public final class HttpUtils {
    public static <T> T checkNotNull(T value, String message) {
        return Objects.requireNonNull(value, message);
    }

    public static String appendParams(String url, Map<String, List<String>> params) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(url);
            // Uses & when the URL has ? or & after its first character, else ?; for example
            // "/p?a=1" with b=[x y] gives "/p?a=1&b=x+y".
            builder.append(((url.indexOf('&') > 0) || (url.indexOf('?') > 0)) ? "&" : "?");
            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                final List<String> values = entry.getValue();
                for (String value : values) {
                    final String encoded = URLEncoder.encode(value, "UTF-8");
                    builder.append(entry.getKey()).append("=").append(encoded).append("&");
                }
            }
            // Removes the trailing &; with no values, this removes the separator just added and
            // returns url unchanged.
            builder.deleteCharAt(builder.length() - 1);
            return builder.toString();
        } catch (UnsupportedEncodingException ignored) {

        }
        return url;
    }

    public static Request.Builder applyHeaders(Request.Builder builder, HttpHeaders headers) {
        // An empty map keeps any headers already on builder; otherwise builder.headers replaces
        // them all with the new set.
        if (headers.headersMap.isEmpty()) {
            return builder;
        }
        Headers.Builder headerBuilder = new Headers.Builder();
        // If OkHttp rejects a name or value, adding stops, but the headers added before it are
        // still applied.
        try {
            for (Map.Entry<String, String> entry : headers.headersMap.entrySet()) {
                headerBuilder.add(entry.getKey(), entry.getValue());
            }
        } catch (Exception ignored) {

        }
        builder.headers(headerBuilder.build());
        return builder;
    }
}
