/*
 * Holds lock credentials: two passwords stored as encrypted hex text, a system id stored as plain
 * hex, and a time zone id. The byte getters decrypt and then hex-decode, and the byte setters
 * hex-encode and then encrypt. The String setters and getters pass the stored form through
 * unchanged, so a String password passed in must already be in encrypted form.
 */
package com.elrifen.library.business.model;

import android.text.TextUtils;

import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.util.CommonUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.TimeZone;

public class SimpleLock implements Serializable {

    @SerializedName("password1")
    public String password1;

    @SerializedName("password2")
    public String password2;

    @SerializedName("systemId")
    public String systemID;

    @SerializedName("timezone")
    public String timeZone;

    public SimpleLock() {
        // A new instance takes the device's current default zone id.
        timeZone = TimeZone.getDefault().getID();
    }

    public byte[] getPassword1() {
        // Reverses setPassword1(byte[]): decrypt, then hex-decode.
        return CommonUtils.hexToBytes(LockFrameUtils.decryptText(password1));
    }

    public String getPassword1String() {
        return password1;
    }

    public byte[] getPassword2() {
        return CommonUtils.hexToBytes(LockFrameUtils.decryptText(password2));
    }

    public String getPassword2String() {
        return password2;
    }

    public byte[] getSystemID() {
        return CommonUtils.hexToBytes(systemID);
    }

    public String getSystemIDString() {
        return systemID;
    }

    /**
     * Null or empty ids fall back to the default zone. TimeZone.getTimeZone returns GMT for an
     * unknown id rather than null, so such ids yield GMT.
     */
    public TimeZone getTimeZone() {
        TimeZone zone = null;
        if (!TextUtils.isEmpty(timeZone)) {
            zone = TimeZone.getTimeZone(timeZone);
        }
        return null == zone ? TimeZone.getDefault() : zone;
    }

    public String getTimeZoneValue() {
        return timeZone;
    }

    /**
     * Checks only that the stored text is non-empty, without decrypting it.
     */
    public boolean hasPassword2() {
        return !TextUtils.isEmpty(password2);
    }

    public void setPassword1(String password1) {
        this.password1 = password1;
    }

    public void setPassword1(byte[] bytes) {
        this.password1 = LockFrameUtils.encryptText(CommonUtils.bytesToHex(bytes));
    }

    public void setPassword2(String password2) {
        this.password2 = password2;
    }

    public void setPassword2(byte[] bytes) {
        this.password2 = LockFrameUtils.encryptText(CommonUtils.bytesToHex(bytes));
    }

    public void setSystemID(String systemID) {
        this.systemID = systemID;
    }

    public void setSystemID(byte[] bytes) {
        this.systemID = CommonUtils.bytesToHex(bytes);
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
