/*
 * Gson model of a device's general details: key strings, a context string, id, type, model and
 * vendor, plus its place in a master/slave link. master holds the id of the device this one is
 * attached to, and slaves holds the ids attached to it. DeviceListBean edits both through
 * setMaster and through the list returned by getSlaves.
 */
package com.elrifen.library.core.model;

import com.elrifen.library.model.DeviceType;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceGeneralBean {
    @SerializedName("accessPriKey")
    private String accessPriKey;

    @SerializedName("accessPubKey")
    private String accessPubKey;

    @SerializedName("context")
    private String context;

    @SerializedName("deviceId")
    private String deviceID;

    @SerializedName("deviceType")
    private int deviceType;

    @SerializedName("master")
    private String master;

    @SerializedName("deviceMode")
    private String model;

    @SerializedName("vendorCode")
    private String vendor;

    /**
     * Starts empty when built by the default constructor; getSlaves hands out this same list, so
     * changes made through it alter the bean.
     */
    @SerializedName("slaves")
    private List<String> slaves = new ArrayList<>();

    public String getAccessPriKey() {
        return accessPriKey;
    }

    public String getAccessPubKey() {
        return accessPubKey;
    }

    public String getContext() {
        return context;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public DeviceType getDeviceType() {
        return DeviceType.valueFrom(deviceType);
    }

    public String getMaster() {
        return master;
    }

    public String getModel() {
        return model;
    }

    public List<String> getSlaves() {
        return slaves;
    }

    public int getTypeValue() {
        return deviceType;
    }

    public String getVendor() {
        return vendor;
    }

    /**
     * unassign stores an empty string here to mark that there is no master.
     */
    public void setMaster(String master) {
        this.master = master;
    }
}
