/*
 * Parcelable holder of a lock's BLE identity and access keys: device IDs, MAC address, platform,
 * time zone, SystemID, Password1, Password2 and report API. It is built from a scanned BLE device
 * plus a SimpleLock, from a KdsLock, or from a parcel. writeToParcel writes the fields in the
 * exact order the parcel constructor reads them, so the two must change together.
 */
package com.elrifen.library.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.SimpleLock;
import com.elrifen.library.core.model.BleDevice;
import com.elrifen.library.core.model.DevicePlatform;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.session.LibraryController;

import java.util.TimeZone;

/**
 * 智能密码锁 BLE 设备
 */
public final class LockDevice implements Parcelable {

    public String did;

    /** 设备号 */
    public String deviceId;

    /** MAC 地址 */
    public String mac;

    /** 设备所属平台 */
    public DevicePlatform platform;

    /** 锁板所属时区 */
    public TimeZone timeZone;

    /** 锁板 SystemID */
    public byte[] systemId;

    /** 锁板 Password1 */
    public byte[] password1;

    /** 锁板 Password2 */
    public byte[] password2;

    /** 设备上报 api */
    public int reportApi;

    /**
     * 构造函数
     * @param bleDevice BLE 设备实体类
     * @param lock 锁实体类
     */
    public LockDevice(BleDevice bleDevice, SimpleLock lock) {
        // Here did and deviceId both take the BLE device ID. The platform comes from the scan, the
        // keys come from the lock, and the time zone is the phone default.
        this.did = bleDevice.getDeviceID();
        this.deviceId = bleDevice.getDeviceID();
        this.mac = bleDevice.getMac();
        this.platform = bleDevice.getPlatform();
        this.timeZone = TimeZone.getDefault();
        this.systemId = lock.getSystemID();
        this.password1 = lock.getPassword1();
        this.password2 = lock.getPassword2();
        this.reportApi = 0;
    }

    /**
     * 构造函数
     */
    public LockDevice(KdsLock lock) {
        this.did = lock.getDid();
        this.deviceId = lock.getDeviceID();
        this.mac = lock.getMac();
        lock.getModel();
        // Without ext data the constructor stops here, leaving the time zone at the phone default,
        // platform and the three keys null and reportApi at 0.
        this.timeZone = TimeZone.getDefault();
        if (lock.getExt() == null) {
            return;
        }
        this.platform = lock.getExt().getPlatform();
        // The ext time zone replaces the default set above.
        this.timeZone = lock.getExt().getTimeZone();
        this.systemId = lock.getExt().getSystemID();
        this.password1 = lock.getExt().getPassword1();
        this.password2 = lock.getExt().getPassword2();
        this.reportApi = lock.getExt().getReportAPI();
    }

    /**
     * 构造函数
     * @param parcel 序列化后的实体类
     */
    public LockDevice(Parcel parcel) {
        this.did = parcel.readString();
        this.deviceId = parcel.readString();
        this.mac = parcel.readString();
        this.platform = parcel.readParcelable(DevicePlatform.class.getClassLoader());
        // The zone is restored from its ID, and Java's TimeZone.getTimeZone falls back to GMT for
        // an ID it does not recognise.
        this.timeZone = TimeZone.getTimeZone(parcel.readString());
        this.systemId = parcel.createByteArray();
        this.password1 = parcel.createByteArray();
        this.password2 = parcel.createByteArray();
        this.reportApi = parcel.readInt();
    }

    /**
     * 获取蓝牙设备
     */
    public BluetoothDevice getBluetoothDevice() {
        // 获取蓝牙适配器
        BluetoothAdapter bluetoothAdapter = LibraryController.getInstance().bluetoothAdapter;
        // 获取蓝牙设备
        return bluetoothAdapter.getRemoteDevice(mac);
    }

    @Override
    public boolean equals(Object device) {
        // A comparison with an AlfredLock matches on a non-empty deviceId, so an empty ID never
        // matches.
        if (device instanceof AlfredLock) {
            AlfredLock lockDevice = (AlfredLock) device;
            return !TextUtils.isEmpty(deviceId) && deviceId.equals(lockDevice.getDeviceID());
        }

        // Any other object, including another LockDevice, falls back to identity comparison from
        // Object.
        return super.equals(device);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(did);
        dest.writeString(deviceId);
        dest.writeString(mac);
        dest.writeParcelable(platform, flags);
        // Only the time zone ID is written, and the parcel constructor resolves it back to a
        // TimeZone.
        dest.writeString(timeZone.getID());
        dest.writeByteArray(systemId);
        dest.writeByteArray(password1);
        dest.writeByteArray(password2);
        dest.writeInt(reportApi);
    }

    /**
     * Android looks up this static CREATOR to rebuild LockDevice objects and arrays from a parcel.
     */
    public static final Creator<LockDevice> CREATOR = new Creator<LockDevice>() {

        @Override
        public LockDevice createFromParcel(Parcel source) {
            return new LockDevice(source);
        }

        @Override
        public LockDevice[] newArray(int size) {
            return new LockDevice[size];
        }
    };
}
