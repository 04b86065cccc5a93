/*
 * Keeps the base URL for sign-in and account requests and checks whether a full URL is one of
 * twelve fixed auth paths under it.
 */
package com.elrifen.library.api;

import android.text.TextUtils;

import com.elrifen.library.net.BaseApiClient;

public final class AuthEndpoints extends BaseApiClient {

    /**
     * Static and shared, so setBaseUrl on any instance changes it, and getBaseUrl returns null
     * until then.
     */
    public static String baseUrl;
    public static AuthEndpoints instance;

    public static synchronized AuthEndpoints getInstance() {
        if (instance == null) {
            instance = new AuthEndpoints();
        }
        return instance;
    }

    @Override
    public final String getBaseUrl() {
        return baseUrl;
    }

    public final void setBaseUrl(String url) {
        baseUrl = url;
    }

    public final boolean isAuthEndpoint(String url) {
        // Paths are resolved anew on each call, so the check follows the current base URL. The
        // match is exact string equality, so a query string or trailing slash makes it false.
        return TextUtils.equals(resolveUrl("/v1/fast-signin"), url) ||
                TextUtils.equals(resolveUrl("/v1/challenge"), url) ||
                TextUtils.equals(resolveUrl("/v1/signin"), url) ||
                TextUtils.equals(resolveUrl("/v2/signup"), url) ||
                TextUtils.equals(resolveUrl("/v2/signup-check"), url) ||
                TextUtils.equals(resolveUrl("/v1/signout"), url) ||
                TextUtils.equals(resolveUrl("/v2/reset-password"), url) ||
                TextUtils.equals(resolveUrl("/v2/account-active"), url) ||
                TextUtils.equals(resolveUrl("/v1/refresh-token"), url) ||
                TextUtils.equals(resolveUrl("/v2/verifycode"), url) ||
                TextUtils.equals(resolveUrl("/v2/sms-signup"), url) ||
                TextUtils.equals(resolveUrl("/v2/sms-reset-password"), url);
    }
}
