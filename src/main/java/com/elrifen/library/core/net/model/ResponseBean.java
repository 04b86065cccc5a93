package com.elrifen.library.core.net.model;

import android.text.TextUtils;

/**
 * Generic response envelope whose result type is chosen by the caller; every response shares the
 * status, code and message fields.
 */
public class ResponseBean<T> {
    public String status;        //ok
    public T result;
    public String code;
    public String message;       //msg to human

    public int getResultCode() {
        int resultCode;
        try {
            // A null or non-numeric code makes parseInt throw NumberFormatException, which maps to
            // -1.
            resultCode = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            resultCode = -1;
        }
        return resultCode;
    }

    public boolean isSuccess() {
        boolean ok = false;
        try {
            // A null or empty status gives false. Otherwise the comparison ignores case, so "OK"
            // also succeeds.
            ok = !TextUtils.isEmpty(status) && TextUtils.equals("ok", status.toLowerCase());
        } catch (Exception e) {
        }
        return ok;
    }
}
