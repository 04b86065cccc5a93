/*
 * Declares no methods; it only marks cookie stores such as PrefsCookieStore.
 */
package com.elrifen.library.cookie2;

public interface CookieStore {
}
