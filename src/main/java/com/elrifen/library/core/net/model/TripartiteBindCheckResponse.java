package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * State of a bind token: 0 bound (with the device id), 7 bound by another account, else pending.
 */
public class TripartiteBindCheckResponse {
    private int code;
    @SerializedName("deviceId")
    private String deviceID;

    public int getCode() {
        return code;
    }

    public String getDeviceID() {
        return deviceID;
    }
}
