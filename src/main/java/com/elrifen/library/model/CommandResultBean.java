package com.elrifen.library.model;

import com.google.gson.annotations.SerializedName;

/**
 * Command result mirror data model.
 *
 */
public class CommandResultBean {

    /**
     * Maps the JSON keys "err" and "status". A missing key leaves the field 0.
     */
    @SerializedName("err")
    private int errorCode;
    @SerializedName("status")
    private int status;

    /**
     * Codes 2 to 6 map to specific errors. 0, 1 and any other value all give REQUEST_FAILED, so
     * this never signals success on its own.
     */
    private static AlfredError convertErrorCode(int errorCode) {
        switch (errorCode) {
            case 2:
                return AlfredError.REQUEST_TIMEOUT;
            case 3:
                return AlfredError.CONNECTION_DISCONNECTED;
            case 4:
                return AlfredError.REQUEST_BLOCK_SAFE_MODE;
            case 5:
                return AlfredError.REQUEST_BLOCK_INSIDE_LOCK;
            case 6:
                return AlfredError.REQUEST_BLOCK_INIT_MASTER_CODE;
        }
        return AlfredError.REQUEST_FAILED;
    }

    /**
     * Gets error code.
     *
     * @return the error code
     */
    public AlfredError getErrorCode() {
        return convertErrorCode(this.errorCode);
    }

    /**
     * Gets status.
     *
     * @return the status
     */
    public Status getStatus() {
        return Status.valueFrom(this.status);
    }

    /**
     * Defines status of response.
     */
    public static enum Status {
        /**
         * Unknown status
         */
        UNKNOWN,
        /**
         * Success
         */
        SUCCESS,
        /**
         * Failed
         */
        FAILED;

        /**
         * Value from.
         *
         * @param status the status
         * @return the status
         */
        public static Status valueFrom(final int status) {
            // The raw value is an ordinal: 0 UNKNOWN, 1 SUCCESS, 2 FAILED, and anything out of
            // range is UNKNOWN. Reordering the constants changes the decoding.
            Status[] statuses = Status.values();
            if (status >= 0 && status < statuses.length) {
                return statuses[status];
            }
            return UNKNOWN;
        }
    }
}
