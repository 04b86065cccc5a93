/*
 * Response bean carrying a sequence number, an error code and a status from JSON. Its getters turn
 * the raw integers into enum values, and other getters return the raw numbers unchanged.
 */
package com.elrifen.library.business.wifidev.model;

import com.elrifen.library.core.model.BleLockRetCode;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CommandResultBean;
import com.google.gson.annotations.SerializedName;

public class APConfigBleResponseBean extends APConfigResponseBean {
    @SerializedName("seq")
    private int sequence;

    @SerializedName("err")
    private int errorCode;

    /**
     * When the object is built through the constructor, status starts at the FAILED ordinal.
     */
    @SerializedName("status")
    private int status = CommandResultBean.Status.FAILED.ordinal();

    /**
     * Builds a local response for an error, with sequence 0 and status FAILED.
     */
    public APConfigBleResponseBean(AlfredError error) {
        errorCode = error.ordinal();
    }

    public AlfredError getError() {
        // The code is narrowed to a byte before lookup, so only its low 8 bits count; for example,
        // 257 is looked up as 1.
        return BleLockRetCode.valueFrom((byte) errorCode).toError();
    }

    public int getErrorValue() {
        return errorCode;
    }

    public int getSequence() {
        return sequence;
    }

    public CommandResultBean.Status getStatus() {
        return CommandResultBean.Status.valueFrom(status);
    }

    public int getStatusValue() {
        return status;
    }
}
