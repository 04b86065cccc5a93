// Stand-in for the OkGo HTTP library's header holder.
package com.elrifen.library.core.net.okgo.model;

import java.util.LinkedHashMap;

public class HttpHeaders {
    public LinkedHashMap<String, String> headersMap = new LinkedHashMap<>();
}
