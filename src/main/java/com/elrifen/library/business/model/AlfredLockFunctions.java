/*
 * Decodes a lock's capability bitmask into twenty boolean flags, one for each bit from 0x0001 to
 * 0x80000, and exposes each flag through an isSupport getter. setValue is the only method that
 * writes the flags. Until it is called, every flag is false. Each call overwrites all twenty flags
 * from the new mask, after passing the mask's binary form to the inherited trace method. toString
 * prints every flag in bit order for debugging.
 */
package com.elrifen.library.business.model;

import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.util.CommonUtils;

/**
 * 功能列表
 */
public class AlfredLockFunctions extends TaskBase {

    private boolean supportRFID;        // 卡片
    private boolean supportAutoLock;    // 自动上锁
    private boolean supportAwayMode;    // 离家模式
    private boolean supportBluetooth;   // 蓝牙
    private boolean supportDoorMagnet;  // 门磁功能
    private boolean supportFaceID;      // 面容
    private boolean supportFingerprint; // 指纹
    private boolean supportInfrared;    // 红外
    /**
     * Set from bit 0x20000.
     */
    private boolean supportInitMasterCodes;
    private boolean supportInsideLock;  // 反锁
    private boolean supportIrisID;      // 虹膜
    private boolean supportManageMode;  // 管理模式
    private boolean supportOneButtonUnlock; // 一键开锁
    private boolean supportPassword;    // 密码
    private boolean supportRemoteUnlock;    // 远程开锁
    private boolean supportRTC;         // RTC 时钟
    private boolean supportSafeMode;    // 安全模式
    /**
     * Set from bit 0x80000, the highest bit that is decoded.
     */
    private boolean supportReportAPI;
    private boolean supportVeinID;      // 指静脉
    private boolean supportVoiceID;     // 声纹

    /**
     * Returns the RFID flag, set from bit 0x0002; the getter uses the name access card while the
     * field uses RFID.
     */
    public boolean isSupportAccessCard() {
        return supportRFID;
    }

    public boolean isSupportAutoLock() {
        return supportAutoLock;
    }

    public boolean isSupportAwayMode() {
        return supportAwayMode;
    }

    public boolean isSupportBluetooth() {
        return supportBluetooth;
    }

    public boolean isSupportDoorMagnet() {
        return supportDoorMagnet;
    }

    public boolean isSupportFaceID() {
        return supportFaceID;
    }

    public boolean isSupportFingerprint() {
        return supportFingerprint;
    }

    public boolean isSupportInfrared() {
        return supportInfrared;
    }

    public boolean isSupportInitMasterCodes() {
        return supportInitMasterCodes;
    }

    public boolean isSupportInsideLock() {
        return supportInsideLock;
    }

    public boolean isSupportIrisID() {
        return supportIrisID;
    }

    public boolean isSupportManageMode() {
        return supportManageMode;
    }

    public boolean isSupportOneButtonUnlock() {
        return supportOneButtonUnlock;
    }

    public boolean isSupportPassword() {
        return supportPassword;
    }

    public boolean isSupportRTC() {
        return supportRTC;
    }

    public boolean isSupportRemoteUnlock() {
        return supportRemoteUnlock;
    }

    public boolean isSupportReportAPI() {
        return supportReportAPI;
    }

    public boolean isSupportSafeMode() {
        return supportSafeMode;
    }

    public boolean isSupportVeinID() {
        return supportVeinID;
    }

    public boolean isSupportVoiceID() {
        return supportVoiceID;
    }

    /**
     * A flag is true when its bit is set. Bits above 0x80000 are ignored. A negative argument
     * still decodes correctly because no mask reaches the sign bit, so each AND result is never
     * negative. Example: 0x0205 is 0x0200 + 0x0004 + 0x0001, so it sets supportAutoLock,
     * supportFingerprint and supportPassword and clears the other seventeen flags.
     */
    public void setValue(int lockFunctionDecimal) {
        trace("Lock Functions: %s", CommonUtils.intToBinaryString(lockFunctionDecimal));

        // The assignments follow ascending bit order, one bit per flag, so adding a capability
        // means taking the next free bit, 0x100000.
        supportPassword = (lockFunctionDecimal & 0x0001) > 0;
        supportRFID = (lockFunctionDecimal & 0x0002) > 0;
        supportFingerprint = (lockFunctionDecimal & 0x0004) > 0;
        supportRemoteUnlock = (lockFunctionDecimal & 0x0008) > 0;
        supportAwayMode = (lockFunctionDecimal & 0x0010) > 0;
        supportRTC = (lockFunctionDecimal & 0x0020) > 0;
        supportIrisID = (lockFunctionDecimal & 0x0040) > 0;
        supportVoiceID = (lockFunctionDecimal & 0x0080) > 0;
        supportOneButtonUnlock = (lockFunctionDecimal & 0x0100) > 0;
        supportAutoLock = (lockFunctionDecimal & 0x0200) > 0;
        supportDoorMagnet = (lockFunctionDecimal & 0x0400) > 0;
        supportVeinID = (lockFunctionDecimal & 0x0800) > 0;
        supportFaceID = (lockFunctionDecimal & 0x1000) > 0;
        supportSafeMode = (lockFunctionDecimal & 0x2000) > 0;
        supportInsideLock = (lockFunctionDecimal & 0x4000) > 0;
        supportBluetooth = (lockFunctionDecimal & 0x8000) > 0;
        supportInfrared = (lockFunctionDecimal & 0x10000) > 0;
        supportInitMasterCodes = (lockFunctionDecimal & 0x20000) > 0;
        supportManageMode = (lockFunctionDecimal & 0x40000) > 0;
        supportReportAPI = (lockFunctionDecimal & 0x80000) > 0;
    }

    /**
     * Lists the flags in bit order rather than field order, so the printed rows line up with the
     * masks in setValue.
     */
    @Override
    public String toString() {
        return "======== Print Lock Functions ========\n" +
            "\tSupport Password         : " + supportPassword + "\n" +
            "\tSupport RFID             : " + supportRFID + "\n" +
            "\tSupport Fingerprint      : " + supportFingerprint + "\n" +
            "\tSupport RemoteUnlock     : " + supportRemoteUnlock + "\n" +
            "\tSupport AwayMode         : " + supportAwayMode + "\n" +
            "\tSupport RTC              : " + supportRTC + "\n" +
            "\tSupport IrisID           : " + supportIrisID + "\n" +
            "\tSupport VoiceID          : " + supportVoiceID + "\n" +
            "\tSupport OneButtonUnlock  : " + supportOneButtonUnlock + "\n" +
            "\tSupport AutoLock         : " + supportAutoLock + "\n" +
            "\tSupport DoorMagnet       : " + supportDoorMagnet + "\n" +
            "\tSupport VeinID           : " + supportVeinID + "\n" +
            "\tSupport FaceID           : " + supportFaceID + "\n" +
            "\tSupport SafeMode         : " + supportSafeMode + "\n" +
            "\tSupport InsideLock       : " + supportInsideLock + "\n"+
            "\tSupport Bluetooth        : " + supportBluetooth + "\n"+
            "\tSupport Infrared         : " + supportInfrared + "\n"+
            "\tSupport InitMasterCodes  : " + supportInitMasterCodes + "\n"+
            "\tSupport ManageMode       : " + supportManageMode + "\n"+
            "\tSupport ReportAPI        : " + supportReportAPI + "\n";
    }

}
