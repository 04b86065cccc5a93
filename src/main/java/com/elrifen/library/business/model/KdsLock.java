package com.elrifen.library.business.model;

import com.elrifen.library.core.model.BindStatus;
import com.elrifen.library.core.model.DeviceBean;
import com.elrifen.library.core.model.DeviceGeneralBean;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.lock.LockDevice;
import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.AlfredLock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A door lock of the signed-in account, or one found by a scan.
 */
public class KdsLock extends KdsLockBean {
    private int channel;
    /** What the lock reports of itself (base info); not part of the cloud data. */
    private final transient AlfredLockFunctions lockFunctions = new AlfredLockFunctions();
    private transient boolean bound;
    /** The five schedule slots as read from the lock, null until they are read. */
    private transient KdsLockKey[] localKeySchedules;

    public KdsLock() {
        super();
    }

    public KdsLock(AlfredBleDevice device) {
        super();
        deviceID = device.getDeviceID();
        mac = device.getMac();
        // The scan's cloud look-up holds the lock's base info (did, password1, ...).
        if (device.getDevice() != null) {
            setDetails(device.getDevice());
        }
        bound = device.getStatus() == BindStatus.BOUND_BY_MYSELF || device.getStatus() == BindStatus.BOUND_BY_OTHERS;
    }

    public KdsLock(int onlineStatus, boolean shared, DeviceBean deviceBean, DeviceGeneralBean deviceGeneralBean) {
        super(onlineStatus, shared, deviceBean, deviceGeneralBean);
    }

    public int getChannel() {
        return channel;
    }

    public String showShared() {
        return isShared() ? "Shared" : "Owned";
    }

    public void setDid(String did) {
        this.did = did;
    }

    public boolean isBound() {
        return bound;
    }

    public boolean isDeviceML2() {
        return AlfredLockModel.isDeviceML2(getModel());
    }

    public boolean isDeviceDB1S() {
        return AlfredLockModel.isDeviceDB1S(getModel());
    }

    public boolean isDeviceDB2S() {
        return AlfredLockModel.isDeviceDB2S(getModel());
    }

    public AlfredLock getAlfredLock() {
        return new AlfredLock(this);
    }

    public LockDevice getBleLock() {
        return new LockDevice(this);
    }

    public AlfredLockFunctions getLockFunctions() {
        return lockFunctions;
    }

    public boolean isSupportPinKey() {
        return lockFunctions.isSupportPassword();
    }

    public boolean isSupportFingerprint() {
        return lockFunctions.isSupportFingerprint();
    }

    public boolean isSupportAccessCard() {
        return lockFunctions.isSupportAccessCard();
    }

    public boolean isSupportFaceID() {
        return lockFunctions.isSupportFaceID();
    }

    /**
     * Base info reply of command 0x12, 20 bytes after decryption:
     * [4..7] function bits (AlfredLockFunctions), [8..11] state bits (AlfredLockStates), both
     * little-endian; [12] battery percent; [13] voice code; [14..15] language, two ASCII letters;
     * [16..19] lock time (read by the caller). The main-bolt state bit gives the lock status:
     * 6 (unlocked) when the bolt is open. Returns the cloud properties that changed.
     */
    public Map<String, Object> setBaseInfo(byte[] frame) {
        Map<String, Object> changed = new HashMap<>();
        lockFunctions.setValue(readInt(frame, 4));
        AlfredLockStates states = new AlfredLockStates();
        states.setValue(readInt(frame, 8));
        setStatus(states.isMainLock() ? STATUS_ONLINE : 6);
        ExtKdsLock ext = getExt();
        if (ext.isInsideLock() != states.isInsideLock()) {
            ext.setInsideLock(states.isInsideLock());
            changed.put("insidelock", states.isInsideLock() ? 0 : 1);
        }
        if (ext.isAwayMode() != states.isAwayMode()) {
            ext.setAwayMode(states.isAwayMode());
            changed.put("leavemode", states.isAwayMode() ? 1 : 0);
        }
        if (ext.isSafeMode() != states.isSafeMode()) {
            ext.setSafeMode(states.isSafeMode());
            changed.put("safemode", states.isSafeMode() ? 1 : 0);
        }
        if (ext.isPowerSave() != states.isPowerSave()) {
            ext.setPowerSave(states.isPowerSave());
            changed.put("powersave", states.isPowerSave() ? 1 : 0);
        }
        ext.setInitialAdminCodes(states.isInitialAdminCodes());
        ext.setReportAPI(states.getReportAPI());
        if (ext.getBattery() != (frame[12] & 0xFF)) {
            ext.setBattery(frame[12] & 0xFF);
            changed.put("battery", ext.getBattery());
        }
        if (ext.getVoice() != frame[13]) {
            ext.setVoice(frame[13]);
            changed.put("voice", ext.getVoice());
        }
        String language = new String(frame, 14, 2).trim();
        if (!language.equals(ext.getLanguage())) {
            ext.setLanguage(language);
            changed.put("language", language);
        }
        return changed;
    }

    private static int readInt(byte[] frame, int offset) {
        return (frame[offset] & 0xFF) | (frame[offset + 1] & 0xFF) << 8
                | (frame[offset + 2] & 0xFF) << 16 | (frame[offset + 3] & 0xFF) << 24;
    }

    /**
     * Parameter reply of command 0x17: [4] the parameter, [5] its value. Parameter 0x83 is the
     * inside dead lock (1 = on).
     */
    public void setParameterInfo(byte id, byte[] frame) {
        if (id == (byte) 0x83) {
            getExt().setInsideLock(frame[5] == 1);
        }
    }

    /**
     * codeType is the lock's code type (1 PIN, 2 fingerprint, 3 card, 8 face).
     */
    public void setMaxKeySupportNumber(int codeType, int number) {
        switch (codeType) {
            case 1: getExt().setMaxPinkeyNum(number); break;
            case 2: getExt().setMaxFingerprintNum(number); break;
            case 3: getExt().setMaxAccesscardNum(number); break;
            case 8: getExt().setMaxFaceIDNum(number); break;
            default: break;
        }
    }

    public int getMaxPinKeySupportNumber() {
        return getExt().getMaxPinkeyNum();
    }

    public int getMaxFingerprintSupportNumber() {
        return getExt().getMaxFingerprintNum();
    }

    public int getMaxAccessCardSupportNumber() {
        return getExt().getMaxAccesscardNum();
    }

    public int getMaxFaceIDSupportNumber() {
        return getExt().getMaxFaceIDNum();
    }

    public int getMaxScheduleSupportNumber() {
        return getExt().getMaxScheduleNum();
    }

    /**
     * An index is legal below the number of slots the lock reported for that code type.
     */
    public boolean isLegalKeyIndex(AlfredLock.CodeType codeType, int index) {
        int max;
        switch (codeType) {
            case FINGERPRINT: max = getMaxFingerprintSupportNumber(); break;
            case ACCESS_CARD: max = getMaxAccessCardSupportNumber(); break;
            case FACE_ID: max = getMaxFaceIDSupportNumber(); break;
            default: max = getMaxPinKeySupportNumber(); break;
        }
        return index >= 0 && index < max;
    }

    /**
     * Returns the stored key with this type and index, or null.
     */
    public KdsLockKey pickUpKey(int type, int index) {
        for (KdsLockKey key : getExt().getKeys()) {
            if (key.getType() == type && key.getIndex() == index) {
                return key;
            }
        }
        return null;
    }

    /**
     * The schedules of the stored keys by schedule slot (0 to 4).
     */
    public Schedule[] pickLockKeySchedules() {
        Schedule[] schedules = new Schedule[5];
        for (KdsLockKey key : getExt().getKeys()) {
            if (key.getScheduleType() >= 1 && key.getScheduleType() <= 3
                    && key.getScheduleID() >= 0 && key.getScheduleID() < 5) {
                schedules[key.getScheduleID()] = key.getSchedule(getExt().getTimeZone());
            }
        }
        return schedules;
    }

    public KdsLockKey[] getLocalKeySchedules() {
        return localKeySchedules;
    }

    public void setLocalKeySchedules(KdsLockKey[] keys) {
        localKeySchedules = Arrays.copyOf(keys, 5);
    }

    /**
     * Moves the key to the slot of its schedule id; a key without schedule leaves every slot.
     */
    public void setLocalKeySchedule(KdsLockKey key) {
        if (localKeySchedules == null) {
            localKeySchedules = new KdsLockKey[5];
        }
        for (int i = 0; i < localKeySchedules.length; i++) {
            if (key.equals(localKeySchedules[i])) {
                localKeySchedules[i] = null;
            }
        }
        if (key.getScheduleID() >= 0 && key.getScheduleID() < localKeySchedules.length) {
            localKeySchedules[key.getScheduleID()] = key;
        }
    }

    public List<KdsLockKey> getLocalKeySchedulesList() {
        List<KdsLockKey> list = new ArrayList<>();
        if (localKeySchedules != null) {
            for (KdsLockKey key : localKeySchedules) {
                if (key != null) list.add(key);
            }
        }
        return list;
    }

    /**
     * True when the schedules read from the lock equal those of the stored keys.
     */
    public boolean compareKeySchedules() {
        Schedule[] local = new Schedule[5];
        for (KdsLockKey key : getLocalKeySchedulesList()) {
            if (key.getScheduleID() >= 0 && key.getScheduleID() < 5) {
                local[key.getScheduleID()] = key.getSchedule(getExt().getTimeZone());
            }
        }
        return Arrays.equals(pickLockKeySchedules(), local);
    }
}
