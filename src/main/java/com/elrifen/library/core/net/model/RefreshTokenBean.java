package com.elrifen.library.core.net.model;

import android.text.TextUtils;

/**
 * Envelope of a token-refresh response, carrying status, a SigninBean result, a code string and a
 * message.
 */
public class RefreshTokenBean {
    public String status;        // ok
    public SigninBean result;
    public String code;
    public String message;       // message to HUMAN

    public int getResultCode() {
        int resultCode;
        try {
            // A null or non-numeric code makes parseInt throw NumberFormatException, so -1 is
            // returned.
            resultCode = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            resultCode = -1;
        }
        return resultCode;
    }

    public boolean isSuccess() {
        // Lower-casing first makes "OK" count as success too.
        return TextUtils.equals("ok", status.toLowerCase());
    }
}
