package com.elrifen.library.core.net.model;

import com.elrifen.library.model.DeviceType;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Request body for a status query. It nests further DeviceStatusRequest objects for sub-devices,
 * so the JSON tree mirrors a device and its children.
 */
public class DeviceStatusRequest {
    @SerializedName(value = "deviceId")
    private String deviceID;

    @SerializedName(value = "deviceType")
    private int deviceType;

    @SerializedName(value = "subDevices")
    private List<DeviceStatusRequest> subDevices;

    public DeviceStatusRequest(String deviceID, DeviceType deviceType, List<DeviceStatusRequest> subDevices) {
        this.deviceID = deviceID;
        // Stored as the toValue integer; getDeviceType converts it back with DeviceType.valueFrom.
        this.deviceType = deviceType.toValue();
        this.subDevices = subDevices;
    }

    public DeviceStatusRequest(String deviceID, DeviceType deviceType) {
        this.deviceID = deviceID;
        this.deviceType = deviceType.toValue();
        // Leaves the child list null for a device queried without sub-devices.
        subDevices = null;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public DeviceType getDeviceType() {
        return DeviceType.valueFrom(deviceType);
    }

    public List<DeviceStatusRequest> getSubDevices() {
        return subDevices;
    }
}
