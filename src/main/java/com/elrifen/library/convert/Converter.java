/*
 * One step that turns a raw OkHttp Response into a T.
 */
package com.elrifen.library.convert;

import java.io.IOException;

import okhttp3.Response;

public interface Converter<T> {

    T convertResponse(Response response) throws IOException;
}
