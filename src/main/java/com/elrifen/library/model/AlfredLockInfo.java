package com.elrifen.library.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Parcelable snapshot of a lock: identity strings, revisions, lock status, mode flags, voice,
 * language, battery level and lock time.
 */
public class AlfredLockInfo implements Parcelable {

    /**
     * {@link android.os.Parcelable#CREATOR parcel creator}.
     */
    public static final Creator<AlfredLockInfo> CREATOR = new Creator<AlfredLockInfo>() {
        public AlfredLockInfo createFromParcel(Parcel source) {
            return new AlfredLockInfo(source);
        }

        public AlfredLockInfo[] newArray(int size) {
            return new AlfredLockInfo[size];
        }
    };

    private String systemID;
    private String modelNumber;
    private String serialNumber;
    private String firmwareRevision;
    private String hardwareRevision;
    private String softwareRevision;
    private Status status;
    private boolean insideDeadLock;
    private boolean initialMasterPinCode;
    private boolean autoLock;
    private boolean awayMode;
    private boolean powerSaveMode;
    private Voice voice;
    private Language language;

    private int batteryPower;
    private long lockTime;

    /**
     * Instantiates a new Alfred lock info.
     */
    public AlfredLockInfo() {
        this.systemID = null;
        this.modelNumber = null;
        this.serialNumber = null;
        this.firmwareRevision = null;
        this.hardwareRevision = null;
        this.softwareRevision = null;
        this.status = AlfredLockInfo.Status.LOCKED;
        this.insideDeadLock = false;
        this.initialMasterPinCode = false;
        this.autoLock = false;
        this.awayMode = false;
        this.powerSaveMode = false;
        this.voice = AlfredLockInfo.Voice.LOUD;
        this.language = AlfredLockInfo.Language.en;
        this.batteryPower = 100;
        this.lockTime = 0;
    }

    /**
     * Instantiates a new Alfred lock info.
     *
     * @param in the in
     */
    public AlfredLockInfo(Parcel in) {
        this.systemID = in.readString();
        this.modelNumber = in.readString();
        this.serialNumber = in.readString();
        this.firmwareRevision = in.readString();
        this.hardwareRevision = in.readString();
        this.softwareRevision = in.readString();
        this.status = AlfredLockInfo.Status.valueOf(in.readString());
        this.insideDeadLock = in.readByte() != 0;
        this.initialMasterPinCode = in.readByte() != 0;
        this.autoLock = in.readByte() != 0;
        this.awayMode = in.readByte() != 0;
        this.powerSaveMode = in.readByte() != 0;
        this.voice = AlfredLockInfo.Voice.valueOf(in.readString());
        this.language = AlfredLockInfo.Language.valueOf(in.readString());
        this.batteryPower = in.readInt();
        this.lockTime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets battery power.
     *
     * @return the battery power
     */
    public int getBatteryPower() {
        return batteryPower;
    }

    /**
     * Gets firmware revision.
     *
     * @return the firmware revision
     */
    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    /**
     * Gets hardware revision.
     *
     * @return the hardware revision
     */
    public String getHardwareRevision() {
        return hardwareRevision;
    }

    /**
     * Gets language.
     *
     * @return the language
     */
    public AlfredLockInfo.Language getLanguage() {
        return language;
    }

    /**
     * Gets lock time.
     *
     * @return the lock time
     */
    public long getLockTime() {
        return lockTime;
    }

    /**
     * Gets model number.
     *
     * @return the model number
     */
    public String getModelNumber() {
        return modelNumber;
    }

    /**
     * Gets serial number.
     *
     * @return the serial number
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Gets software revision.
     *
     * @return the software revision
     */
    public String getSoftwareRevision() {
        return softwareRevision;
    }

    /**
     * Gets status.
     *
     * @return the status
     */
    public AlfredLockInfo.Status getStatus() {
        return status;
    }

    /**
     * Gets system id.
     *
     * @return the system id
     */
    public String getSystemID() {
        return systemID;
    }

    /**
     * Gets voice.
     *
     * @return the voice
     */
    public AlfredLockInfo.Voice getVoice() {
        return voice;
    }

    /**
     * Is auto lock.
     *
     * @return the boolean
     */
    public boolean isAutoLock() {
        return autoLock;
    }

    /**
     * Is away mode.
     *
     * @return the boolean
     */
    public boolean isAwayMode() {
        return awayMode;
    }

    /**
     * Is initial master pin code.
     *
     * @return the boolean
     */
    public boolean isInitialMasterPinCode() {
        return initialMasterPinCode;
    }

    /**
     * Is inside dead lock.
     *
     * @return the boolean
     */
    public boolean isInsideDeadLock() {
        return insideDeadLock;
    }

    /**
     * Is power save mode.
     *
     * @return the boolean
     */
    public boolean isPowerSaveMode() {
        return powerSaveMode;
    }

    /**
     * Sets auto lock.
     *
     * @param autoLock the auto lock
     */
    public void setAutoLock(boolean autoLock) {
        this.autoLock = autoLock;
    }

    /**
     * Sets away mode.
     *
     * @param awayMode the away mode
     */
    public void setAwayMode(boolean awayMode) {
        this.awayMode = awayMode;
    }

    /**
     * Sets battery power.
     *
     * @param batteryPower the battery power
     */
    public void setBatteryPower(int batteryPower) {
        this.batteryPower = batteryPower;
    }

    /**
     * Sets firmware revision.
     *
     * @param firmwareRevision the firmware revision
     */
    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    /**
     * Sets hardware revision.
     *
     * @param hardwareRevision the hardware revision
     */
    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    /**
     * Sets initial master pin code.
     *
     * @param initialMasterPinCode the initial master pin code
     */
    public void setInitialMasterPinCode(boolean initialMasterPinCode) {
        this.initialMasterPinCode = initialMasterPinCode;
    }

    /**
     * Sets inside dead lock.
     *
     * @param insideDeadLock the inside dead lock
     */
    public void setInsideDeadLock(boolean insideDeadLock) {
        this.insideDeadLock = insideDeadLock;
    }

    /**
     * Sets language.
     *
     * @param languageName the language name
     */
    public void setLanguage(String languageName) {
        // An unknown or null name falls back to English instead of throwing.
        this.language = AlfredLockInfo.Language.valueFrom(languageName);
    }

    /**
     * Sets lock time.
     *
     * @param lockTime the lock time
     */
    public void setLockTime(long lockTime) {
        this.lockTime = lockTime;
    }

    /**
     * Sets model number.
     *
     * @param modelNumber the model number
     */
    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    /**
     * Sets power save mode.
     *
     * @param powerSaveMode the power save mode
     */
    public void setPowerSaveMode(boolean powerSaveMode) {
        this.powerSaveMode = powerSaveMode;
    }

    /**
     * Sets serial number.
     *
     * @param serialNumber the serial number
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Sets software revision.
     *
     * @param softwareRevision the software revision
     */
    public void setSoftwareRevision(String softwareRevision) {
        this.softwareRevision = softwareRevision;
    }

    /**
     * Sets status.
     *
     * @param status the status
     */
    public void setStatus(int status) {
        // Only the raw value 6 means UNLOCKED. Every other number, including unknown ones, is
        // treated as LOCKED.
        this.status = (status == 6) ? AlfredLockInfo.Status.UNLOCKED : AlfredLockInfo.Status.LOCKED;
    }

    /**
     * Sets status.
     *
     * @param status the status
     */
    public void setStatus(AlfredLockInfo.Status status) {
        this.status = status;
    }

    /**
     * Sets system id.
     *
     * @param systemID the system id
     */
    public void setSystemID(String systemID) {
        this.systemID = systemID;
    }

    /**
     * Sets voice.
     *
     * @param voice the voice
     */
    public void setVoice(int voice) {
        // Unknown codes become LOUD, so this never sets voice to null.
        this.voice = AlfredLockInfo.Voice.valueFrom(voice);
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(this.systemID);
        out.writeString(this.modelNumber);
        out.writeString(this.serialNumber);
        out.writeString(this.firmwareRevision);
        out.writeString(this.hardwareRevision);
        out.writeString(this.softwareRevision);
        // status, voice and language must be non-null or name() throws. The int and String setters
        // never give null, but setStatus(Status) can store one.
        out.writeString(this.status.name());
        // Written as 1 or 0 so the Parcel constructor can read it back with readByte.
        out.writeByte((byte) (this.insideDeadLock ? 1 : 0));
        out.writeByte((byte) (this.initialMasterPinCode ? 1 : 0));
        out.writeByte((byte) (this.autoLock ? 1 : 0));
        out.writeByte((byte) (this.awayMode ? 1 : 0));
        out.writeByte((byte) (this.powerSaveMode ? 1 : 0));
        out.writeString(this.voice.name());
        out.writeString(this.language.name());
        out.writeInt(this.batteryPower);
        out.writeLong(this.lockTime);
    }

    /**
     * Defines alfred lock status.
     */
    public static enum Status {
        /**
         * Alfred lock is unlocked.
         */
        UNLOCKED,
        /**
         * Alfred lock is locked.
         */
        LOCKED
    }

    /**
     * Defines voice mode of alfred lock.
     */
    public static enum Voice {
        /**
         * Mode: mute
         */
        MUTE(0x00),
        /**
         * Mode: softly
         */
        SOFTLY(0x01),
        /**
         * Mode: loud
         */
        LOUD(0x02);

        private int code;

        Voice(int code) {
            this.code = code;
        }

        /**
         * Convert {@link Voice} from given {@code code}.
         *
         * @param code the voice code
         * @return the voice
         */
        public static Voice valueFrom(final int code) {
            // 0x02 and every unrecognised code give LOUD. For example, 7 reads as LOUD, and toCode
            // then returns 2, not 7.
            switch (code) {
                case 0x00:
                    return MUTE;
                case 0x01:
                    return SOFTLY;
                case 0x02:
                default:
                    return LOUD;
            }
        }

        /**
         * Convert {@link Voice} to code for Alfred Lock to set.
         *
         * @return code for Alfred Lock to set id
         */
        public int toCode() {
            // The number given to the constant, sent to the lock as-is.
            return this.code;
        }
    }

    /**
     * Defines language used in alfred lock.
     */
    public static enum Language {
        /**
         * Chinese
         */
        zh,
        /**
         * English
         */
        en,
        /**
         * French
         */
        fr,
        /**
         * Portuguese
         */
        pt,
        /**
         * Spanish
         */
        es;

        /**
         * Convert {@link Language} from given {@code value}.
         *
         * @param value the language code
         * @return the language
         */
        public static Language valueFrom(String value) {
            // Case-sensitive match on the constant name: "fr" gives fr but "FR" gives en.
            for (Language language : Language.values()) {
                if (TextUtils.equals(language.name(), value)) {
                    return language;
                }
            }
            return en;
        }
    }
}
