package com.elrifen.library.model;

import com.elrifen.library.R;
import com.elrifen.library.util.CommonUtils;
import com.google.gson.Gson;

import java.util.Locale;

/**
 * Format of cloud error message.
 */
public class CloudError {
    private final int code;
    private final String msg;

    /**
     * Instantiates a new Cloud error.
     */
    public CloudError() {
        // Code -1 marks an error built locally rather than parsed from a server body.
        this.code = -1;
        this.msg = CommonUtils.getResourceString(R.string.error_server_access);
    }

    /**
     * Instantiates a new Cloud error.
     *
     * @param msg the msg
     */
    public CloudError(String msg) {
        this.code = -1;
        this.msg = msg;
    }

    /**
     * Instantiates a new Cloud error.
     *
     * @param code the code
     * @param msg  the msg
     */
    public CloudError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Instantiates a new Cloud error.
     *
     * @param json the json
     * @return the cloud error object
     */
    public static CloudError fromJson(String json) {
        CloudError error;
        try {
            // Gson returns null for null or empty input, so this can return null. Text that is not
            // a JSON object throws, and the whole text is then kept as the message with code -1.
            error = new Gson().fromJson(json, CloudError.class);
        } catch (Exception e) {
            error = new CloudError(json);
        }
        return error;
    }

    /**
     * Gets code.
     *
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * Gets msg.
     *
     * @return the msg
     */
    public String getMsg() {
        return msg;
    }

    /**
     * To json string.
     *
     * @return the string
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "{ %d, \"%s\" }", this.code, this.msg);
    }
}
