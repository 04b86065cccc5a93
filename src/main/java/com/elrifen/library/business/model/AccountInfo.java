/*
 * Mutable holder for an account's login data: access and refresh tokens with their lifetimes, sign
 * and ally tokens, scope, token type, vendor, username, salt, and security and guest keys. Gson
 * fills it from JSON keys equal to the field names. All fourteen fields have a plain getter and
 * setter, and all are private except guestKey.
 */
package com.elrifen.library.business.model;

import com.google.gson.annotations.SerializedName;

public class AccountInfo {

    /**
     * 帐号登录信息 Account Login Info
     */
    @SerializedName(value = "accessToken")
    private String accessToken;
    /**
     * The wire format is fixed by each annotation value, not by the field name, so a field can be
     * renamed freely but changing an annotation value stops existing JSON from parsing into it.
     */
    @SerializedName(value = "refreshToken")
    private String refreshToken;

    @SerializedName(value = "signToken")
    private String signToken;
    @SerializedName(value = "allyToken")
    private String allyToken;

    @SerializedName(value = "scope")
    private String scope;

    @SerializedName(value = "tokenType")
    private String tokenType;
    /**
     * Both lifetimes stay 0 when the JSON omits them, because Gson leaves missing primitives at
     * their defaults; the class itself does not define a unit.
     */
    @SerializedName(value = "accessExpiresIn")
    private long accessExpiresIn;
    @SerializedName(value = "refreshExpiresIn")
    private long refreshExpiresIn;

    @SerializedName(value = "vender")
    private String vender;
    @SerializedName(value = "username")
    private String username;
    @SerializedName(value = "salt")
    private String salt;

    /**
     * 密钥信息
     */
    @SerializedName(value = "securityKey")
    private String securityKey;
    @SerializedName(value = "securityID")
    private String securityID;

    /**
     * Public as well as having accessors, so any code can read or replace it directly without
     * going through setGuestKey.
     */
    @SerializedName(value = "guestKey")
    public String guestKey;

    public long getAccessExpiresIn() {
        return accessExpiresIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAllyToken() {
        return allyToken;
    }

    public String getGuestKey() {
        return guestKey;
    }

    public long getRefreshExpiresIn() {
        return refreshExpiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getSalt() {
        return salt;
    }

    public String getScope() {
        return scope;
    }

    public String getSecurityID() {
        return securityID;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public String getSignToken() {
        return signToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getUsername() {
        return username;
    }

    public String getVender() {
        return vender;
    }

    /**
     * None of the setters check their input; null, empty or negative values are stored exactly as
     * given.
     */
    public void setAccessExpiresIn(long accessExpiresIn) {
        this.accessExpiresIn = accessExpiresIn;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAllyToken(String allyToken) {
        this.allyToken = allyToken;
    }

    public void setGuestKey(String guestKey) {
        this.guestKey = guestKey;
    }

    public void setRefreshExpiresIn(long refreshExpiresIn) {
        this.refreshExpiresIn = refreshExpiresIn;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setSecurityID(String securityID) {
        this.securityID = securityID;
    }

    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }

    public void setSignToken(String signToken) {
        this.signToken = signToken;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVender(String vender) {
        this.vender = vender;
    }

}
