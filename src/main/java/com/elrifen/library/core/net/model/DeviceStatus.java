package com.elrifen.library.core.net.model;

import com.elrifen.library.model.DeviceType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Base Gson model for a device's reported status; subclasses add fields for their device type.
 * Sub-devices are kept as raw JsonObjects, so callers can later convert them into whichever class
 * fits through getSubDevices(Class).
 */
public class DeviceStatus {
    @SerializedName(value = "deviceId")
    private String deviceID;

    @SerializedName(value = "onlineStatus")
    private int onlineStatus;

    @SerializedName(value = "deviceType")
    private int deviceType;

    @SerializedName("subDevices")
    private List<JsonObject> subDevices;

    /**
     * Builds a fresh list and never returns null: it is empty when there are no sub-devices.
     * Entries that Gson fails to convert are skipped silently, so the result can be shorter than
     * the raw list.
     */
    public <T> List<T> getSubDevices(Class<T> clazz) {
        List<T> subDeviceList = new ArrayList<>();
        if (subDevices != null && subDevices.size() != 0) {
            Gson gson = new Gson();
            for (JsonObject jsonObject : subDevices) {
                try {
                    T subDevice = gson.fromJson(jsonObject, clazz);
                    subDeviceList.add(subDevice);
                } catch (Exception e) {

                }
            }
        }
        return subDeviceList;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(int onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public boolean isOnline() {
        // Online only when onlineStatus equals 2; any other value, including an unset 0, reads as
        // offline.
        return onlineStatus == 2;
    }

    public DeviceType getDeviceType() {
        return DeviceType.valueFrom(deviceType);
    }

    public List<JsonObject> getSubDevices() {
        return subDevices;
    }
}
