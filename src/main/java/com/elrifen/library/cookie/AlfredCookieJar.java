/*
 * OkHttp cookie jar backed by a PrefsCookieStore. Response cookies are saved through the store.
 * For each request it returns the cookies stored under the URL's host and removes any expired ones
 * from the store.
 */
package com.elrifen.library.cookie;

import com.elrifen.library.cookie2.CookieStore;
import com.elrifen.library.cookie2.PrefsCookieStore;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class AlfredCookieJar implements CookieJar {
    /**
     * Must be a PrefsCookieStore, because both methods cast it; any other CookieStore fails with
     * ClassCastException.
     */
    public CookieStore holder;

    public AlfredCookieJar(CookieStore holder) {
        this.holder = holder;
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        ((PrefsCookieStore) holder).saveCookies(url, cookies);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        PrefsCookieStore store = (PrefsCookieStore) holder;
        ArrayList<Cookie> result;
        // Also locks the store while its per-host map is read and changed.
        synchronized (store) {
            result = new ArrayList<>();
            // Matching uses the exact host only; no domain or path checks are done here.
            if (store.cookies.containsKey(url.host())) {
                for (Cookie cookie : store.cookies.get(url.host()).values()) {
                    // expired cookies are dropped from the store instead of being sent
                    if (cookie.expiresAt() < System.currentTimeMillis()) {
                        store.removeCookie(url, cookie);
                        continue;
                    }
                    result.add(cookie);
                }
            }
        }
        return result;
    }
}
