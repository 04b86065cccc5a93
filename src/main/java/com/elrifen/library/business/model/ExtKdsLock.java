/*
 * Holds a lock's settings and key list as Gson-mapped fields, translating between stored integer
 * flags and booleans or enums through paired getters and setters. Most boolean flags store 1 for
 * true, but insideLock and adminCodes store 0 for true, and autoLock stores an AutoLockValue
 * ordinal. Latitude and longitude are kept as text encrypted by LockFrameUtils; setters and the
 * static convert helpers encrypt, and getters decrypt and parse with a fallback to 0. The static
 * helpers build one-entry maps keyed by the same JSON names as the fields, for sending one setting
 * at a time. The key list can be appended, filtered or removed by type, sorted, and turned into
 * AlfredLockCode objects using the lock's time zone.
 */
package com.elrifen.library.business.model;

import android.text.TextUtils;

import com.elrifen.library.core.model.DevicePlatform;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.model.AlfredLockCode;
import com.elrifen.library.model.AutoLockValue;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ExtKdsLock extends SimpleLock {
    private static final long serialVersionUID = -4076460658951624291L;

    @SerializedName("modelnum")
    private String modelNumber;
    @SerializedName("bindtime")
    private long bindingTime;
    @SerializedName("platform")
    private int platform;
    @SerializedName("bluetoothname")
    private String bluetoothName;
    @SerializedName("insidelock")
    private int insideLock;
    @SerializedName("name")
    private String name;
    @SerializedName("language")
    private String language;
    @SerializedName("autolock")
    private int autoLock;
    @SerializedName("autounlocktimeout")
    private int autoUnlockTimeout;
    @SerializedName("autounlockradius")
    private int autoUnlockRadius;
    @SerializedName("autounlockenable")
    private int autoUnlockEnable;
    @SerializedName("mmode")
    private String moduleModel;
    @SerializedName("wmode")
    private String wlanModel;
    @SerializedName("msn")
    private String moduleID;
    @SerializedName("wsn")
    private String wlanID;
    @SerializedName("mfwversion")
    private String moduleFirmwareVer;
    @SerializedName("wfwversion")
    private String wlanFirmwareVer;
    @SerializedName("mhardversion")
    private String moduleHardwareVer;
    @SerializedName("whardversion")
    private String wlanHardwareVer;
    @SerializedName("fwversion")
    private String firmwareVer;
    @SerializedName("hardversion")
    private String hardwareVer;
    @SerializedName("softversion")
    private String softwareVer;
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;
    @SerializedName("maxpinkey")
    private int maxPinkeyNum;
    @SerializedName("maxfingerprint")
    private int maxFingerprintNum;
    @SerializedName("maxaccesscard")
    private int maxAccesscardNum;
    @SerializedName("maxfaceid")
    private int maxFaceIDNum;
    @SerializedName("maxschedule")
    private int maxScheduleNum;
    @SerializedName("reportapi")
    private int reportAPI;
    @SerializedName("hijack")
    private int duressEnable;
    @SerializedName("powersave")
    private int powerSave;
    @SerializedName("battery")
    private int battery;
    @SerializedName("batterytime")
    private long batteryTime;
    @SerializedName("leavemode")
    private int awayMode;
    @SerializedName("safemode")
    private int safeMode;
    @SerializedName("voice")
    private int voice;
    @SerializedName("admincodes")
    private int adminCodes;
    @SerializedName("pushenable")
    private int pushEnable;
    @SerializedName("philipscompatible")
    private int compatible;
    @SerializedName("keys")
    private List<KdsLockKey> keys;

    /**
     * Each convert helper returns a new one-entry map whose key matches the field's
     * SerializedName, so the map and a serialized lock use the same wire name.
     */
    public static Map<String, Object> convertAutoUnlockEnable(boolean autoUnlock) {
        HashMap<String, Object> requiredParams = new HashMap<>();
        requiredParams.put("autounlockenable", autoUnlock ? 1 : 0);
        return requiredParams;
    }

    public static Map<String, Object> convertAutoUnlockRadius(int autoUnlockRadius) {
        HashMap<String, Object> requiredParams = new HashMap<>();
        requiredParams.put("autounlockradius", autoUnlockRadius);
        return requiredParams;
    }

    public static Map<String, Object> convertAutoUnlockTimeout(int autoUnlockTimeout) {
        HashMap<String, Object> requiredParams = new HashMap<>();
        requiredParams.put("autounlocktimeout", autoUnlockTimeout);
        return requiredParams;
    }

    /**
     * 生成包含加密纬度的参数
     */
    public static Map<String,Object> convertLatitude(double latitude) {
        HashMap<String, Object> requiredParams = new HashMap<>();
        requiredParams.put("latitude", LockFrameUtils.encryptText(String.valueOf(latitude)));
        return requiredParams;
    }

    /**
     * 生成包含加密经度的参数
     */
    public static Map<String,Object> convertLongitude(double longitude) {
        HashMap<String, Object> requiredParams = new HashMap<>();
        requiredParams.put("longitude", LockFrameUtils.encryptText(String.valueOf(longitude)));
        return requiredParams;
    }

    /**
     * Defaults survive for any field that Gson does not overwrite. insideLock 1 makes isInsideLock
     * false, adminCodes -1 makes isInitialAdminCodes false, and pushEnable 1 makes isPushEnable
     * true.
     */
    public ExtKdsLock() {
        modelNumber = "";
        platform = DevicePlatform.TI.toCode(); //默认产品平台为Ti
        insideLock = 1;
        keys = new ArrayList<>();
        adminCodes = -1;
        pushEnable = 1;
    }

    /**
     * The list is created lazily if it is null; the argument must not be null, and keys are
     * appended without removing duplicates.
     */
    public void addKeys(List<KdsLockKey> keys) {
        if (this.keys == null)
            this.keys = new ArrayList<>();
        this.keys.addAll(keys);
    }

    /**
     * Produces one code per key, in list order, each built with the time zone from getTimeZone.
     */
    public List<AlfredLockCode> getAlfredLockCodes() {
        List<AlfredLockCode> alfredLockCodes = new ArrayList<>();
        for (KdsLockKey key : this.keys) {
            alfredLockCodes.add(new AlfredLockCode(key, getTimeZone()));
        }
        return alfredLockCodes;
    }

    public AutoLockValue getAutoLock() {
        // The stored integer is an enum ordinal written by setAutoLock, so reordering the
        // AutoLockValue constants would change what stored values mean.
        return AutoLockValue.valueFrom(autoLock);
    }

    public int getAutoUnlockRadius() {
        return autoUnlockRadius;
    }

    public int getAutoUnlockTimeout() {
        // -1 passes through unchanged, and any other value outside 5 to 120 reads as 5. For
        // example, 3 gives 5, 200 gives 5 and 60 gives 60; the setter stores raw values, so the
        // clamp is applied only here.
        if (autoUnlockTimeout != -1 && (autoUnlockTimeout < 5 || autoUnlockTimeout > 120))
            return 5;
        return autoUnlockTimeout;
    }

    public int getBattery() {
        return battery;
    }

    public long getBatteryTime() {
        return batteryTime;
    }

    public long getBindingTime() {
        return bindingTime;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public String getFirmwareVer() {
        return firmwareVer;
    }

    public String getHardwareVer() {
        return hardwareVer;
    }

    public List<KdsLockKey> getKeys() {
        return keys;
    }

    public String getLanguage() {
        return language;
    }

    public double getLatitude() {
        // A null, empty, undecryptable or unparsable value reads as 0, which cannot be told apart
        // from a real latitude of 0.
        if (!TextUtils.isEmpty(this.latitude)) {
            try {
                return Double.parseDouble(LockFrameUtils.decryptText(this.latitude));
            } catch (Exception ig) {
                // invalid value, fall back to 0
            }
        }
        return 0;
    }

    public double getLongitude() {
        // The same fallback to 0 applies as in getLatitude.
        if (!TextUtils.isEmpty(this.longitude)) {
            try {
                return Double.parseDouble(LockFrameUtils.decryptText(this.longitude));
            } catch (Exception ig) {
                // invalid value, fall back to 0
            }
        }
        return 0;
    }

    public int getMaxAccesscardNum() {
        return maxAccesscardNum;
    }

    public int getMaxFaceIDNum() {
        return maxFaceIDNum;
    }

    public int getMaxFingerprintNum() {
        return maxFingerprintNum;
    }

    public int getMaxPinkeyNum() {
        return maxPinkeyNum;
    }

    public int getMaxScheduleNum() {
        return maxScheduleNum;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getModuleFirmwareVer() {
        return moduleFirmwareVer;
    }

    public String getModuleHardwareVer() {
        return moduleHardwareVer;
    }

    public String getModuleID() {
        return moduleID;
    }

    public String getModuleModel() {
        return moduleModel;
    }

    public String getName() {
        return name;
    }

    public DevicePlatform getPlatform() {
        return DevicePlatform.fromCode(platform);
    }

    public int getReportAPI() {
        return reportAPI;
    }

    public String getSoftwareVer() {
        // A null or empty software version reads as "V1.00.000".
        return TextUtils.isEmpty(softwareVer) ? "V1.00.000" : softwareVer;
    }

    public int getVoice() {
        return voice;
    }

    public String getWlanFirmwareVer() {
        return wlanFirmwareVer;
    }

    public String getWlanHardwareVer() {
        return wlanHardwareVer;
    }

    public String getWlanID() {
        return wlanID;
    }

    public String getWlanModel() {
        return wlanModel;
    }

    public boolean isAutoLock() {
        // Every AutoLockValue other than off counts as enabled.
        return getAutoLock() != AutoLockValue.off;
    }

    public boolean isAutoUnlockEnable() {
        return autoUnlockEnable == 1;
    }

    public boolean isAwayMode() {
        return awayMode == 1;
    }

    public boolean isDuressEnable() {
        return duressEnable == 1;
    }

    /*
    * 是否已初始化主他密码
    * */
    public boolean isInitialAdminCodes() {
        // Only 0 means initialized; the constructor default of -1 and the value 1 written by
        // setInitialAdminCodes(false) both read as false.
        return adminCodes == 0;
    }

    public boolean isInsideLock() {
        // The encoding is inverted: 0 means true, as mirrored by setInsideLock.
        return insideLock == 0;
    }

    public boolean isPowerSave() {
        return powerSave == 1;
    }

    public boolean isPushEnable() {
        return pushEnable == 1;
    }

    /**
     * 判断是否打开安全模式
     */
    public boolean isSafeMode() {
        // Any positive value counts as on, while the setter writes only 1 or 0.
        return safeMode > 0;
    }

    public boolean isSharedMaster() {
        // TODO: 处理共享设备判断
        return false;
    }

    /**
     * 判断云端是否处理兼容性标志
     */
    public boolean needCompatible() {
        return compatible == 1;
    }

    /**
     * Returns a new list of matching keys in their current order; the lock's own list is left
     * unchanged.
     */
    public List<KdsLockKey> pickKeys(int keyType) {
        List<KdsLockKey> targetKeys = new ArrayList<>();
        for (KdsLockKey key : this.keys) {
            if (key.getType() == keyType) {
                targetKeys.add(key);
            }
        }
        return targetKeys;
    }

    /**
     * 记录当前更新电量的时间戳
     */
    public void recordBatteryTime() {
        // Stores local wall-clock seconds: UTC milliseconds plus the zone's offset in effect at
        // that moment, divided by 1000. For UTC+8 with no DST, 1,000,000,000,000 ms gives
        // (1,000,000,000,000 + 28,800,000) / 1000 = 1,000,028,800.
        TimeZone timeZone = getTimeZone();
        long now = System.currentTimeMillis();
        batteryTime = (now + timeZone.getOffset(now)) / 1000;
    }

    /**
     * Removing through the iterator avoids the ConcurrentModificationException that List.remove
     * would cause during a for-each loop.
     */
    public void removeKeys(int keyType) {
        Iterator<KdsLockKey> iterator = this.keys.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getType() == keyType) iterator.remove();
        }
    }

    public void setAutoLock(AutoLockValue autoLock) {
        // Stores the ordinal that getAutoLock maps back through AutoLockValue.valueFrom.
        this.autoLock = autoLock.ordinal();
    }

    public void setAutoUnlockEnable(boolean autoUnlockEnable) {
        this.autoUnlockEnable = autoUnlockEnable ? 1 : 0;
    }

    public void setAutoUnlockRadius(int autoUnlockRadius) {
        this.autoUnlockRadius = autoUnlockRadius;
    }

    public void setAutoUnlockTimeout(int autoUnlockTimeout) {
        this.autoUnlockTimeout = autoUnlockTimeout;
    }

    public void setAwayMode(boolean openAway) {
        this.awayMode = openAway ? 1 : 0;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setBindingTime(long bindingTime) {
        this.bindingTime = bindingTime;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public void setCompatible(boolean compatible) {
        this.compatible = compatible ? 1 : 0;
    }

    public void setDuressEnable(boolean duressEnable) {
        this.duressEnable = duressEnable ? 1 : 0;
    }

    public void setFirmwareVer(String firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    public void setHardwareVer(String hardwareVer) {
        this.hardwareVer = hardwareVer;
    }

    /*
    * 设置是否已初始化主他密码
    * */
    public void setInitialAdminCodes(boolean initial) {
        // Writes 0 for true and 1 for false, matching the check in isInitialAdminCodes.
        this.adminCodes = initial ? 0 : 1;
    }

    public void setInsideLock(boolean insideLock) {
        this.insideLock = insideLock ? 0 : 1;
    }

    public void setKeys(List<KdsLockKey> keys) {
        this.keys = keys;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLatitude(double latitude) {
        // Stores encrypted text, so the field never holds the plain number that getLatitude
        // returns.
        this.latitude = LockFrameUtils.encryptText(String.valueOf(latitude));
    }

    public void setLongitude(double longitude) {
        this.longitude = LockFrameUtils.encryptText(String.valueOf(longitude));
    }

    public void setMaxAccesscardNum(int maxAccesscardNum) {
        this.maxAccesscardNum = maxAccesscardNum;
    }

    public void setMaxFaceIDNum(int maxFaceIDNum) {
        this.maxFaceIDNum = maxFaceIDNum;
    }

    public void setMaxFingerprintNum(int maxFingerprintNum) {
        this.maxFingerprintNum = maxFingerprintNum;
    }

    public void setMaxPinkeyNum(int maxPinkeyNum) {
        this.maxPinkeyNum = maxPinkeyNum;
    }

    public void setMaxScheduleNum(int maxScheduleNum) {
        this.maxScheduleNum = maxScheduleNum;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlatform(DevicePlatform platform) {
        this.platform = platform.toCode();
    }

    public void setPowerSave(boolean powerSaveOpened) {
        this.powerSave = powerSaveOpened ? 1 : 0;
    }

    public void setPushEnable(boolean pushEnable) {
        this.pushEnable = pushEnable ? 1 : 0;
    }

    public void setReportAPI(int reportAPI) {
        this.reportAPI = reportAPI;
    }

    public void setSafeMode(boolean safeMode) {
        this.safeMode = safeMode ? 1 : 0;
    }

    public void setSoftwareVer(String softwareVer) {
        this.softwareVer = softwareVer;
    }

    public void setVoice(int voice) {
        this.voice = voice;
    }

    public void sortKeys() {
        // A null or empty list is left as it is.
        if (this.keys == null || this.keys.size() == 0) return;
        Collections.sort(this.keys, new Comparator<KdsLockKey>() {
            @Override
            public int compare(KdsLockKey a, KdsLockKey b) {
                // Keys are sorted in place by type and then by index, both ascending;
                // Integer.compare avoids the overflow that subtracting two ints could cause. For
                // example, (2,1), (1,5), (1,3) becomes (1,3), (1,5), (2,1).
                int result = Integer.compare(a.getType(), b.getType());
                if (result != 0) return result;
                return Integer.compare(a.getIndex(), b.getIndex());
            }
        });
    }
}
