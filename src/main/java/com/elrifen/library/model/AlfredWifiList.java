/*
 * Groups device-side and Wi-Fi-module version and serial strings with a list of AlfredHotspot
 * entries and a model string. Each field is set and read on its own with no validation, and every
 * field stays null until its setter runs.
 */
package com.elrifen.library.model;

import java.util.List;

public class AlfredWifiList {

    private String deviceHardwareVer;
    private String deviceSerialNum;
    private String deviceSoftwareVer;
    /**
     * Kept as the caller's list reference: setHotspots stores it as given and getHotspots returns
     * that same object, so a change made through either side is seen by the other.
     */
    private List<AlfredHotspot> hotspots;
    private String wifiHardwareVer;
    private String wifiSerialNum;
    private String wifiSoftwareVer;

    /**
     * Separate from the device and Wi-Fi version fields, and null until setModel is called.
     */
    private String model;

    public String getDeviceHardwareVer() {
        return deviceHardwareVer;
    }

    public String getDeviceSerialNum() {
        return deviceSerialNum;
    }

    public String getDeviceSoftwareVer() {
        return deviceSoftwareVer;
    }

    public List<AlfredHotspot> getHotspots() {
        return hotspots;
    }

    public String getModel() {
        return model;
    }

    public String getWifiHardwareVer() {
        return wifiHardwareVer;
    }

    public String getWifiSerialNum() {
        return wifiSerialNum;
    }

    public String getWifiSoftwareVer() {
        return wifiSoftwareVer;
    }

    public void setDeviceHardwareVer(String deviceHardwareVer) {
        this.deviceHardwareVer = deviceHardwareVer;
    }

    public void setDeviceSerialNum(String deviceSerialNum) {
        this.deviceSerialNum = deviceSerialNum;
    }

    public void setDeviceSoftwareVer(String deviceSoftwareVer) {
        this.deviceSoftwareVer = deviceSoftwareVer;
    }

    public void setHotspots(List<AlfredHotspot> hotspots) {
        this.hotspots = hotspots;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setWifiHardwareVer(String wifiHardwareVer) {
        this.wifiHardwareVer = wifiHardwareVer;
    }

    public void setWifiSerialNum(String wifiSerialNum) {
        this.wifiSerialNum = wifiSerialNum;
    }

    public void setWifiSoftwareVer(String wifiSoftwareVer) {
        this.wifiSoftwareVer = wifiSoftwareVer;
    }
}
