package com.elrifen.library.core.net.model;

import com.elrifen.library.core.model.BindStatus;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson target for a device's binding state: device id, MAC, master id, pair list, the preempt-bind
 * flag and a numeric status. getStatus converts the number through BindStatus.valueFrom, and
 * isPairable combines that status with the rebind flag to decide whether pairing may go ahead.
 */
public class BindStatusBean {
    @SerializedName(value = "deviceId")
    private String deviceID;

    @SerializedName(value = "mac")
    private String mac;

    @SerializedName(value = "master")
    private String masterID;

    @SerializedName(value = "pairs")
    private List<PairsBean> pairs;

    @SerializedName(value = "isPreemptBind")
    private int rebind;     // 1: can rebind

    @SerializedName(value = "status")
    private int status;


    public String getDeviceID() {
        return deviceID;
    }

    public String getMac() {
        return mac;
    }

    public String getMasterID() {
        return masterID;
    }

    public List<PairsBean> getPairs() {
        return pairs;
    }

    public BindStatus getStatus() {
        return BindStatus.valueFrom(status);
    }

    public boolean isPairable() {
        // Pairable when the status is IDEL, or when the device is BOUND_BY_OTHERS and
        // isPreemptBind is 1.
        return getStatus() == BindStatus.IDEL
                || (getStatus() == BindStatus.BOUND_BY_OTHERS && isRebindable());
    }

    public boolean isRebindable() {
        // Any value other than 1 means no rebind, including the 0 left when the key is missing.
        return (rebind == 1);
    }
}
