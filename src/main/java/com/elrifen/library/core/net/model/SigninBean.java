package com.elrifen.library.core.net.model;

/**
 * Tokens from a sign-in or a token refresh; the lifetimes are seconds from now.
 */
public class SigninBean {
    public String accessToken;
    public String refreshToken;
    public String signToken;
    public String scope;
    public String tokenType;
    public String username;
    public long accessExpiresIn;
    public long refreshExpiresIn;

    public String getUsername() {
        return username;
    }
}
