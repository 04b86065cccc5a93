/*
 * Response bean for Wi-Fi configuration replies, pairing a numeric "code" with a free-form
 * "result" JSON object. getCode maps the number through the nested Code enum, which gives each
 * known code an AlfredError. Negative codes map to INTERNAL_ERROR, while 0 and 1 map to
 * NONE_ERROR.
 */
package com.elrifen.library.business.wifidev.model;

import com.elrifen.library.model.AlfredError;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class APConfigWifiResponseBean extends APConfigResponseBean {
    @SerializedName("code")
    private int code;

    @SerializedName("result")
    private JsonObject result;

    public static enum Code {
        ERR_CONN_READY(-8, AlfredError.INTERNAL_ERROR),
        ERR_REQ_BIND(-7, AlfredError.INTERNAL_ERROR),
        ERR_SDC(-6, AlfredError.INTERNAL_ERROR),
        ERR_SCAN(-5, AlfredError.INTERNAL_ERROR),
        ERR_TOKEN(-4, AlfredError.INTERNAL_ERROR),
        ERR_PASSWORD(-3, AlfredError.INTERNAL_ERROR),
        ERR_PAIR(-2, AlfredError.INTERNAL_ERROR),
        ERR_PARSE(-1, AlfredError.INTERNAL_ERROR),
        SUCCESS(0, AlfredError.NONE_ERROR),
        REGISTER_OK(1, AlfredError.NONE_ERROR);

        private int val;
        private AlfredError error;

        private Code(int v, AlfredError error) {
            this.val = v;
            this.error = error;
        }

        /**
         * Searches every constant in turn. An unknown value such as 5 or -9 falls back to
         * ERR_PARSE, so callers get an internal error rather than null.
         */
        public static Code valueFrom(int v) {
            for (Code c : Code.values()) {
                if (c.val == v) {
                    return c;
                }
            }
            return ERR_PARSE;
        }

        public AlfredError toError() {
            return error;
        }

        public int toValue() {
            return val;
        }
    }

    public Code getCode() {
        return Code.valueFrom(code);
    }

    public int getCodeValue() {
        return code;
    }

    /**
     * Returned as a raw JsonObject for the caller to read by key; it is null if the reply had no
     * "result" field.
     */
    public JsonObject getResult() {
        return result;
    }
}
