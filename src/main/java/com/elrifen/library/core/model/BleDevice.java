/*
 * Holds one lock found by a scan, built from the BluetoothDevice and its advertisement bytes and
 * later filled in with binding status, master ID, pairs and the KdsLockBean. Device ID and
 * platform come from the parsed BleScanResult; when parsing fails, the ID stays null and the
 * platform is taken from the advertised name. compareTo puts pairable devices ahead of the rest.
 */
package com.elrifen.library.core.model;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.core.net.model.PairsBean;

import java.util.ArrayList;
import java.util.List;

public class BleDevice implements Comparable<BleDevice> {

    private String deviceID;

    private String mac;

    private String name;

    private BindStatus status;

    private boolean rebindable;

    private KdsLockBean device;

    private String masterID;

    private List<PairsBean> pairs;

    private BleScanResult scanResult;

    /**
     * A device without a name is called "Alfred" and its bytes go through compatibleBuild's
     * pattern search instead of the entry-by-entry parser. Status starts as UNKNOWN, which counts
     * as bound and not pairable.
     */
    public BleDevice(BluetoothDevice device, byte[] advData) {
        this.mac = device.getAddress();
        this.name = TextUtils.isEmpty(device.getName()) ? "Alfred" : device.getName();
        this.scanResult = TextUtils.isEmpty(device.getName()) ?
                BleScanResult.compatibleBuild(advData) : BleScanResult.build(advData);
        this.deviceID = scanResult == null ? null : scanResult.getDeviceID();
        this.status = BindStatus.UNKNOWN;
        this.rebindable = false;
        this.masterID = null;
        this.device = null;
        this.pairs = new ArrayList<>();
    }

    /**
     * Only the two bootloader names map to Cypress; every other name, including "Alfred", maps to
     * TI.
     */
    private DevicePlatform nameToPlatform() {
        switch (name) {
            case "BootloaderPLP":
            case "BootloaderKDS":
                return DevicePlatform.Cypress;
        }
        return DevicePlatform.TI;
    }

    /**
     * The base order is by MAC, reversed because the other device's MAC is compared with this one;
     * pairability overrides it. Example: both pairable with MACs "AA" and "BB" gives "BB" first,
     * but a non-pairable "BB" sorts after a pairable "AA".
     */
    @Override
    public int compareTo(BleDevice another) {
        int order = another.getMac().compareTo(mac);
        if (isPairable() && !another.isPairable()) {
            order = -1;
        }
        if (!isPairable() && another.isPairable()) {
            order = 1;
        }
        return order;
    }

    public KdsLockBean getDevice() {
        return device;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getMac() {
        return mac;
    }

    public String getMasterID() {
        return masterID;
    }

    public String getName() {
        return name;
    }

    public List<PairsBean> getPairs() {
        return pairs;
    }

    public DevicePlatform getPlatform() {
        return scanResult == null ? nameToPlatform() : scanResult.getDevicePlatform();
    }

    public BleScanResult getScanResult() {
        return scanResult;
    }

    public BindStatus getStatus() {
        return status;
    }

    /**
     * Any status other than IDEL, UNKNOWN included, counts as bound.
     */
    public boolean isBound() {
        return status != BindStatus.IDEL;
    }

    /**
     * Idle devices are pairable, devices bound by others only when marked rebindable, and
     * self-bound or UNKNOWN devices never.
     */
    public boolean isPairable() {
        if (status == BindStatus.IDEL) {
            return true;
        } else if (status == BindStatus.BOUND_BY_OTHERS) {
            return isRebindable();
        } else {
            return false;
        }
    }

    public boolean isRebindable() {
        return rebindable;
    }

    public void setDevice(KdsLockBean device) {
        this.device = device;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setMasterID(String masterID) {
        this.masterID = masterID;
    }

    /**
     * Copies into the list this object owns, so later changes to the caller's list do not show
     * here; null just empties it.
     */
    public void setPairs(List<PairsBean> pairs) {
        this.pairs.clear();
        if (pairs != null) {
            this.pairs.addAll(pairs);
        }
    }

    public void setRebindable(boolean rebindable) {
        this.rebindable = rebindable;
    }

    public void setStatus(BindStatus status) {
        this.status = status;
    }

    /**
     * Gives an empty string when no device ID is known.
     */
    public String toString() {
        return TextUtils.isEmpty(deviceID) ? "" : deviceID;
    }
}
