// Stand-in for the OkGo HTTP library's cache modes; the SDK only uses NO_CACHE.
package com.elrifen.library.core.net.okgo.cache;

public enum CacheMode {
    NO_CACHE
}
