/*
 * Simple mutable holder that pairs a device ID string with its DeviceType; the constructor sets
 * both values and the setters can replace either one later.
 */
package com.elrifen.library.model;

/**
 * Binder设备信息
 */
public class AlfredBinderDevice
{
    private String deviceID;
    private DeviceType deviceType;

    public AlfredBinderDevice(String deviceID, DeviceType deviceType)
    {
        this.deviceID = deviceID;
        this.deviceType = deviceType;
    }

    public String getDeviceID()
    {
        return deviceID;
    }

    public DeviceType getDeviceType()
    {
        return deviceType;
    }

    public void setDeviceID(String deviceID)
    {
        this.deviceID = deviceID;
    }

    public void setDeviceType(DeviceType deviceType)
    {
        this.deviceType = deviceType;
    }
}
