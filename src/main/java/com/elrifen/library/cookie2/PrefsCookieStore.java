/*
 * Keeps HTTP cookies per request host, both in memory and in the SharedPreferences file
 * "okgo_cookie". For each host, preferences hold an entry keyed by the host whose value is the
 * comma-joined cookie names, plus one "cookie_" + name entry holding each encoded cookie. The
 * constructor rebuilds the in-memory map from these entries. saveCookies and removeCookie update
 * memory and preferences together while holding the instance lock, writing through apply.
 */
package com.elrifen.library.cookie2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elrifen.library.core.net.okgo.cookie.SerializableCookie;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public final class PrefsCookieStore implements CookieStore{

    private final SharedPreferences prefs;

    /**
     * Maps host to (name@domain to Cookie). The field is public and mutable, and changes made to
     * it directly are not written to preferences.
     */
    public final HashMap<String, ConcurrentHashMap<String, Cookie>> cookies;

    public PrefsCookieStore(Context context) {
        prefs = context.getSharedPreferences("okgo_cookie", Context.MODE_PRIVATE);

        cookies = new HashMap<String, ConcurrentHashMap<String, Cookie>>();

        //将持久化的cookies缓存到内存中 即map cookies
        Map<String, ?> prefsMap = prefs.getAll();
        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            // Keys without the "cookie_" prefix are treated as host index entries, and the cast
            // assumes their values are strings.
            if (entry.getValue() != null && !entry.getKey().startsWith("cookie_")) {
                String[] cookieNames = TextUtils.split((String) entry.getValue(), ",");
                for (String name : cookieNames) {
                    // A name whose encoded entry is missing or fails to decode is skipped, and a
                    // host gets a map only once at least one of its cookies decodes.
                    String encodedCookie = prefs.getString("cookie_" + name, null);
                    if (encodedCookie != null) {
                        Cookie decodedCookie = SerializableCookie.decodeCookie(encodedCookie);
                        if (decodedCookie != null) {
                            if (!cookies.containsKey(entry.getKey())) {
                                cookies.put(entry.getKey(), new ConcurrentHashMap<String, Cookie>());
                            }
                            cookies.get(entry.getKey()).put(name, decodedCookie);
                        }
                    }
                }
            }
        }
    }


    /**
     * 保存服务器返回的多个cookies
     * @param httpUrl HttpUrl
     * @param cookies List<Cookie>
     */
    public final void saveCookies(HttpUrl httpUrl, List<Cookie> cookies) {
        synchronized(this){//synchronized 同步代码块
            Iterator<Cookie> iterator = cookies.iterator();

            while(iterator.hasNext()) {
                Cookie cookie = iterator.next();
                // Java monitors are reentrant, so this inner block on the same object adds no
                // extra exclusion beyond the outer one.
                synchronized(this){
                    // The host map is created before the expiry check, so even a list made up only
                    // of expired cookies leaves an empty map for the host.
                    if (!this.cookies.containsKey(httpUrl.host())) {
                        this.cookies.put(httpUrl.host(), new ConcurrentHashMap<String, Cookie>());
                    }

                    // A cookie whose expiry time has already passed is treated as a deletion and
                    // removed from memory and preferences instead of being stored.
                    boolean expired = cookie.expiresAt() < System.currentTimeMillis();
                    if(expired) {
                        removeCookie(httpUrl, cookie);
                    } else {
                        // Keying by name and domain keeps same-named cookies for different domains
                        // apart under one host. A repeat key replaces the older cookie. For
                        // example, cookie "sid" for domain d is stored as "sid@d".
                        String name = cookie.name() + "@" + cookie.domain();
                        this.cookies.get(httpUrl.host()).put(name, cookie);
                        SharedPreferences.Editor prefsWriter = this.prefs.edit();
                        // Rewrites the host's whole index from the current key set, so after each
                        // save the index lists exactly the names held in memory.
                        prefsWriter.putString(httpUrl.host(), TextUtils.join(",", this.cookies.get(httpUrl.host()).keySet()));
                        prefsWriter.putString("cookie_" + name, SerializableCookie.encodeCookie(httpUrl.host(), cookie));
                        prefsWriter.apply();
                    }
                }
            }
        }
    }

    /**
     * Returns false, leaving preferences untouched, when the host or the name@domain key is
     * unknown. Otherwise it drops the cookie, deletes its encoded entry and rewrites the host
     * index, which stays present as an empty string once the last cookie is gone.
     */
    public final synchronized boolean removeCookie(HttpUrl httpUrl, Cookie cookie) {
        if(!this.cookies.containsKey(httpUrl.host())) {
            return false;
        }
        String name = cookie.name() + "@" + cookie.domain();
        if (!this.cookies.get(httpUrl.host()).containsKey(name)) {
            return false;
        }
        this.cookies.get(httpUrl.host()).remove(name);
        SharedPreferences.Editor prefsWriter = this.prefs.edit();
        if (this.prefs.contains("cookie_" + name)) {
            prefsWriter.remove("cookie_" + name);
        }
        prefsWriter.putString(httpUrl.host(), TextUtils.join(",", this.cookies.get(httpUrl.host()).keySet()));
        prefsWriter.apply();
        return true;
    }
}
