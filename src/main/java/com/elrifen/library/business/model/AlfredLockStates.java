/*
 * Decodes a lock's status bitmask into eight flags, a compatibility flag and a report API value.
 * setValue writes every field, and before it runs all flags are false and reportAPI is 0.
 * setInitialAdminCodes can override one flag afterwards. Several flags are active-low, meaning
 * they are true when their bit is clear.
 */
package com.elrifen.library.business.model;

import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.util.CommonUtils;

/**
 * 锁状态
 */
public class AlfredLockStates extends TaskBase{

    private boolean isAutoLock;
    private boolean isAwayMode;
    private boolean isInitialAdminCodes;
    private boolean isInsideLock;
    private boolean isMainLock;
    private boolean isObliqueLock;
    private boolean isPowerSave;
    private boolean isSafeMode;
    private boolean needCompatible;
    private int reportAPI;

    public int getReportAPI() {
        return reportAPI;
    }

    public boolean isAutoLock() {
        return isAutoLock;
    }

    public boolean isAwayMode() {
        return isAwayMode;
    }

    public boolean isInitialAdminCodes() {
        return isInitialAdminCodes;
    }

    public boolean isInsideLock() {
        return isInsideLock;
    }

    public boolean isMainLock() {
        return isMainLock;
    }

    public boolean isNeedCompatible() {
        return needCompatible;
    }

    public boolean isObliqueLock() {
        return isObliqueLock;
    }

    public boolean isPowerSave() {
        return isPowerSave;
    }

    public boolean isSafeMode() {
        return isSafeMode;
    }

    /**
     * Overrides the decoded flag; the next setValue call replaces it again from the mask.
     */
    public void setInitialAdminCodes(boolean initialAdminCodes) {
        isInitialAdminCodes = initialAdminCodes;
    }

    public void setValue(int lockStatesDecimal) {
        trace("Lock States: %s", CommonUtils.intToBinaryString(lockStatesDecimal));

        // The oblique lock, main lock, inside lock, initial admin codes and power save flags are
        // true when their bit is 0. Safe mode, auto lock, away mode and needCompatible are true
        // when their bit is set. Bits 0x0008, 0x0010, 0x0400 and 0x0800 are not read. Example:
        // 0x0001 makes isObliqueLock false, while isMainLock, isInsideLock, isInitialAdminCodes
        // and isPowerSave are all true.
        isObliqueLock = (lockStatesDecimal & 0x0001) == 0;
        isMainLock = (lockStatesDecimal & 0x0002) == 0;
        isInsideLock = (lockStatesDecimal & 0x0004) == 0;
        isSafeMode = (lockStatesDecimal & 0x0020) > 0;
        isInitialAdminCodes = (lockStatesDecimal & 0x0040) == 0;
        isAutoLock = (lockStatesDecimal & 0x0080) > 0;
        isAwayMode = (lockStatesDecimal & 0x0100) > 0;
        isPowerSave = (lockStatesDecimal & 0x0200) == 0;

        needCompatible = (lockStatesDecimal & 0x1000) > 0;
        // Masks bit 13 and shifts it down, so reportAPI is only ever 0 or 1, even for a negative
        // argument.
        reportAPI = (lockStatesDecimal & 0x2000) >> 13;
    }

    @Override
    public String toString() {
        // The isLocked row shows isMainLock, and isObliqueLock is not printed.
        return "======== Print Lock States ========\n" +
                "\tisLocked              : " + isMainLock() + "\n" +
                "\tisInsideLock          : " + isInsideLock() + "\n" +
                "\tisSafeMode            : " + isSafeMode() + "\n" +
                "\tisInitialAdminCodes   : " + isInitialAdminCodes() + "\n" +
                "\tisAutoLock            : " + isAutoLock() + "\n" +
                "\tisAwayMode            : " + isAwayMode() + "\n" +
                "\tisPowerSave           : " + isPowerSave() + "\n" +
                "\tisNeedCompatible      : " + isNeedCompatible() + "\n" +
                "\treport API            : " + reportAPI + "\n";
    }
}
