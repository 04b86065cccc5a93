// Stand-in for the OkGo HTTP library's cookie codec: a cookie's fields, Java-serialized, as hex.
package com.elrifen.library.core.net.okgo.cookie;

import com.elrifen.library.io.ObjectStreams;
import com.elrifen.library.util.CommonUtils;

import okhttp3.Cookie;

public class SerializableCookie {
    /**
     * The host argument is ignored here, while OkGo's encodeCookie stores the host with the cookie
     * in the serialized object.
     */
    public static String encodeCookie(String host, Cookie cookie) {
        if (cookie == null) {
            return null;
        }
        Object[] fields = {cookie.name(), cookie.value(), cookie.expiresAt(), cookie.domain(), cookie.path(),
                cookie.secure(), cookie.httpOnly(), cookie.hostOnly(), cookie.persistent()};
        return CommonUtils.bytesToHex(ObjectStreams.serialize(fields));
    }

    public static Cookie decodeCookie(String cookieString) {
        Object[] f = (Object[]) ObjectStreams.deserialize(CommonUtils.hexToBytes(cookieString));
        if (f == null) {
            return null;
        }
        Cookie.Builder builder = new Cookie.Builder().name((String) f[0]).value((String) f[1]).path((String) f[4]);
        if ((Boolean) f[8]) {
            builder.expiresAt((Long) f[2]);
        }
        builder = (Boolean) f[7] ? builder.hostOnlyDomain((String) f[3]) : builder.domain((String) f[3]);
        if ((Boolean) f[5]) {
            builder.secure();
        }
        if ((Boolean) f[6]) {
            builder.httpOnly();
        }
        return builder.build();
    }
}
