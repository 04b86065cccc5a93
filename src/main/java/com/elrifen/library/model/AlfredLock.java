/*
 * Parcelable snapshot of a door lock's state and settings. It holds the identifiers, time zone,
 * version strings, mode flags, voice, language, battery level and the list of AlfredLockCode
 * entries. It is built either from a KdsLock, which copies the extended data only when present, or
 * from a Parcel whose field order must match writeToParcel exactly. The nested enums list the
 * configurable items, the lock operations, the code kinds and the code schedules.
 */
package com.elrifen.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.model.AlfredLockInfo.Language;
import com.elrifen.library.model.AlfredLockInfo.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * 门锁属性信息
 */
public class AlfredLock extends AlfredDevice
{
    private String mac;
    private String did;
    private boolean insideDeadLock;
    private boolean autoLock;
    private boolean awayMode;
    private boolean powerSaveMode;
    private int batteryPower;
    private TimeZone timeZone;
    private Voice voice;
    private String password1;
    private String password2;
    private Language language;
    private String systemID;
    private String modelNumber;
    private String firmwareVer;
    private String hardwareVer;
    private String softwareVer;
    private List<AlfredLockCode> keys;

    public AlfredLock(Parcel in)
    {
        super(in);

        did = in.readString();
        mac = in.readString();
        String temp = in.readString();
        // The time zone travels as its ID string and null stays null. TimeZone.getTimeZone returns
        // GMT for an ID it does not recognise instead of failing.
        timeZone = (temp == null) ? null : TimeZone.getTimeZone((temp));
        systemID = in.readString();
        password1 = in.readString();
        password2 = in.readString();
        modelNumber = in.readString();
        firmwareVer = in.readString();
        hardwareVer = in.readString();
        softwareVer = in.readString();
        // Booleans travel as the ints 1 and 0, and any positive value reads back as true.
        insideDeadLock = in.readInt() > 0;
        autoLock = in.readInt() > 0;
        awayMode = in.readInt() > 0;
        powerSaveMode = in.readInt() > 0;
        // writeToParcel never sends null for these fields. A null voice is written as LOUD's code
        // and a null language as en, so null comes back as whatever valueFrom maps those values
        // to.
        voice = Voice.valueFrom(in.readInt());
        language = Language.valueFrom(in.readString());
        batteryPower = in.readInt();

        // readTypedList fills an existing list, so a list is created before reading.
        if (keys == null)
            keys = new ArrayList<>();
        keys.clear();
        in.readTypedList(keys, AlfredLockCode.CREATOR);
    }

    public AlfredLock(KdsLock lock)
    {
        // The device ID, type and model come straight from the KdsLock; every other field depends
        // on getExt().
        super(lock.getDeviceID(), lock.getType(), lock.getModel());

        this.did = lock.getDid();
        this.mac = lock.getMac();
        // Without extended data, every other field keeps its default value: null objects, false
        // flags, a battery level of 0 and a null keys list.
        if (lock.getExt() != null)
        {
            timeZone = lock.getExt().getTimeZone();
            systemID = lock.getExt().getSystemIDString();
            password1 = lock.getExt().getPassword1String();
            password2 = lock.getExt().getPassword2String();
            modelNumber = lock.getExt().getModelNumber();
            firmwareVer = lock.getExt().getFirmwareVer();
            hardwareVer = lock.getExt().getHardwareVer();
            softwareVer = lock.getExt().getSoftwareVer();
            insideDeadLock = lock.getExt().isInsideLock();
            autoLock = lock.getExt().isAutoLock();
            awayMode = lock.getExt().isAwayMode();
            powerSaveMode = lock.getExt().isPowerSave();
            voice = Voice.valueFrom(lock.getExt().getVoice());
            language = Language.valueFrom(lock.getExt().getLanguage());
            batteryPower = lock.getExt().getBattery();
            keys = lock.getExt().getAlfredLockCodes();
        }
    }

    /**
     * 返回电池电量
     */
    public int getBatteryPower()
    {
        return batteryPower;
    }

    public String getDid()
    {
        return did;
    }

    /**
     * 门锁固件版本号
     */
    public String getFirmwareVer()
    {
        return firmwareVer;
    }

    public String getHardwareVer()
    {
        return hardwareVer;
    }

    public List<AlfredLockCode> getKeys()
    {
        return keys;
    }

    public Language getLanguage()
    {
        return language;
    }

    public String getMac()
    {
        return mac;
    }

    /**
     * 门锁型号
     */
    public String getModelNumber()
    {
        return modelNumber;
    }

    public String getPassword1()
    {
        return password1;
    }

    public String getPassword2()
    {
        return password2;
    }

    public String getSoftwareVer()
    {
        return softwareVer;
    }

    public String getSystemID()
    {
        return systemID;
    }

    /**
     * 返回设备时区
     */
    public TimeZone getTimeZone()
    {
        return timeZone;
    }

    public Voice getVoice()
    {
        return voice;
    }

    public boolean isAutoLock()
    {
        return autoLock;
    }

    public boolean isAwayMode()
    {
        return awayMode;
    }

    /**
     * 反锁是否开启
     */
    public boolean isInsideDeadLock()
    {
        return insideDeadLock;
    }

    /**
     * 节能模式是否开启
     */
    public boolean isPowerSaveMode()
    {
        return powerSaveMode;
    }

    /**
     * The superclass writes its fields first, which mirrors the super(in) call that reads them
     * first in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(did);
        dest.writeString(mac);
        // A null time zone is written as a null string, and the Parcel constructor turns that back
        // into null.
        dest.writeString(timeZone == null ? null : timeZone.getID());
        dest.writeString(systemID);
        dest.writeString(password1);
        dest.writeString(password2);
        dest.writeString(modelNumber);
        dest.writeString(firmwareVer);
        dest.writeString(hardwareVer);
        dest.writeString(softwareVer);
        dest.writeInt(insideDeadLock ? 1 : 0);
        dest.writeInt(autoLock ? 1 : 0);
        dest.writeInt(awayMode ? 1 : 0);
        dest.writeInt(powerSaveMode ? 1 : 0);
        dest.writeInt((voice == null ? Voice.LOUD : voice).toCode());
        dest.writeString((language == null ? Language.en : language).name());
        dest.writeInt(batteryPower);
        dest.writeTypedList(keys);
    }

    /**
     * Android finds this static CREATOR to rebuild instances, and it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<AlfredLock> CREATOR = new Parcelable.Creator<AlfredLock>()
    {
        @Override
        public AlfredLock createFromParcel(Parcel source)
        {
            return new AlfredLock(source);
        }

        @Override
        public AlfredLock[] newArray(int size)
        {
            return new AlfredLock[size];
        }
    };

    /**
     * 门锁可配置项
     */
    public enum RequestConfig
    {
        /**
         * Six of these settings correspond to fields of this class, while MASTER_PIN_CODE and
         * LOCK_TIME have no field here.
         */
        INSIDE_DEAD_LOCK,
        AUTO_LOCK,
        AWAY_MODE,
        POWER_SAVE,
        MASTER_PIN_CODE,
        VOICE,
        LANGUAGE,
        LOCK_TIME,
    }

    /**
     * 门锁操作
     */
    public enum Operation
    {
        LOCK,       // 关锁
        UNLOCK,     // 开锁
    }

    /**
     * 密码、指纹类型
     */
    public enum CodeType
    {
        ACCESS_CARD,    // 门禁卡
        FACE_ID,        // 人脸
        FINGERPRINT,    // 指纹
        KEYPAD,         // Pin码
    }

    /**
     * 用户密码有效期
     */
    public enum CodeSchedule
    {
        ALWAYS,     // 总是有效
        PERIOD,     // 区间有效
        WEEKLY,     // 周循环生效
    }
}
