package com.elrifen.library.core.net.model;

import com.elrifen.library.model.DeviceType;
import com.google.gson.annotations.SerializedName;

/**
 * Request body that Gson serializes for a device-detail query; it stores the device type and the
 * share flag in the integer forms the JSON expects.
 */
public class DeviceDetailRequest {
    @SerializedName(value = "deviceId")
    private String deviceID;

    @SerializedName(value = "deviceType")
    private int type;

    @SerializedName(value = "deviceMode")
    private String model;

    @SerializedName(value = "scopes")
    private String[] scopes;

    @SerializedName(value = "isshare")
    private int share;


    /**
     * The DeviceType is stored as its toValue integer and the share flag as 1 or 0, so share true
     * is sent as isshare 1. The varargs scopes become the scopes array, which is empty when no
     * scopes are passed.
     */
    public DeviceDetailRequest(String deviceID, DeviceType type, String model, boolean share, String... scopes) {
        this.deviceID = deviceID;
        this.type = type.toValue();
        this.model = model;
        this.scopes = scopes;
        this.share = share ? 1 : 0;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public int getType() {
        return type;
    }

    public String getModel() {
        return model;
    }

    public String[] getScopes() {
        return scopes;
    }

    public int getShare() {
        return share;
    }

    public boolean isShare() {
        // Reverses the constructor's encoding: only 1 reads as shared.
        return (share == 1);
    }
}
