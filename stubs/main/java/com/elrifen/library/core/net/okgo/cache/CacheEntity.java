// Stand-in for the OkGo HTTP library's cache entry (the SDK caches nothing).
package com.elrifen.library.core.net.okgo.cache;

import java.io.Serializable;

public class CacheEntity<T> implements Serializable {
}
