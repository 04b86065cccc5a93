/*
 * Tracks a lock's remote view: device ID, online flag, locked or unlocked status, device type, and
 * a BLE signal reading with its time. Fields start at locked, offline, UNKNOWN type and a -100
 * signal.
 */
package com.elrifen.library.model;

public class LockRemoteState {

    private String deviceID = null;
    private boolean online = false;
    private AlfredLockInfo.Status status = AlfredLockInfo.Status.LOCKED;
    private DeviceType deviceType = DeviceType.UNKNOWN;
    /**
     * Stays -100 until a reading is set; bleSignalTime stays 0 until then too, so a zero time
     * means no reading has been stored.
     */
    private int bleSignal = -100;
    private long bleSignalTime = 0;

    public int getBleSignal() {
        return bleSignal;
    }

    public long getBleSignalTime() {
        return bleSignalTime;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public AlfredLockInfo.Status getStatus() {
        return status;
    }

    public boolean isOnline() {
        return online;
    }

    public void setBleSignal(int bleSignal) {
        this.bleSignal = bleSignal;
    }

    public void setBleSignalTime(long bleSignalTime) {
        this.bleSignalTime = bleSignalTime;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Maps a raw status code: only 6 gives UNLOCKED, and any other value, for example 0 or 5,
     * gives LOCKED.
     */
    public void setStatus(int status) {
        this.status = (status == 6) ? AlfredLockInfo.Status.UNLOCKED : AlfredLockInfo.Status.LOCKED;
    }

    public void setStatus(AlfredLockInfo.Status status) {
        this.status = status;
    }

}
