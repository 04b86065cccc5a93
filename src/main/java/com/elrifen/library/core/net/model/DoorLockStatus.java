package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * Door-lock status that adds lock state, a malfunction flag and BLE signal data to the shared
 * DeviceStatus fields.
 */
public class DoorLockStatus extends DeviceStatus {
    // '1'- lock
    @SerializedName(value = "lockStatus")
    private int lockStatus;

    // '0'- ok, otherwise failure
    @SerializedName(value = "malfunction")
    private int failure;

    @SerializedName(value = "blesignal")
    private int bleSignal;

    // BLE detection time
    @SerializedName(value = "blesignalTs")
    private long bleSignalTime;

    public int getBleSignal() {
        return bleSignal;
    }

    public long getBleSignalTime() {
        return bleSignalTime;
    }

    public int getLockStatus() {
        // Maps the raw lock flag to one of two codes: 6 when lockStatus is 1, and 7 for any other
        // value.
        return (lockStatus == 1) ?
                6 : 7;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    public boolean isFailure() {
        // Any non-zero malfunction value counts as a failure.
        return failure != 0;
    }
}
