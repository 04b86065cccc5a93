package com.elrifen.library.core.net.model;

import com.elrifen.library.business.model.DeviceDetailsBean;
import com.elrifen.library.model.DeviceType;
import com.google.gson.annotations.SerializedName;

/**
 * Gson target for one device entry. It pairs the device id and numeric type with a nested
 * DeviceDetailsBean parsed from the "info" key.
 */
public class DeviceInfoBean {
    @SerializedName(value = "deviceId")
    private String deviceID;

    @SerializedName(value = "deviceType")
    private int type;

    @SerializedName(value = "info")
    private DeviceDetailsBean details;

    public DeviceDetailsBean getDetails() {
        return details;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public DeviceType getType() {
        // Converts the stored integer through DeviceType.valueFrom on every call.
        return DeviceType.valueFrom(type);
    }
}
