// Stand-in for the OkGo HTTP library's parameter holder: the JSON media type.
package com.elrifen.library.core.net.okgo.model;

import okhttp3.MediaType;

public class HttpParams {
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json;charset=utf-8");
}
