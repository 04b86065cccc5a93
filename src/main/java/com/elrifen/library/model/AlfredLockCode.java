package com.elrifen.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.core.model.Schedule;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Parcelable record of one lock code slot: code type, index, schedule kind, start and end strings,
 * and per-weekday flags.
 */
public class AlfredLockCode implements Parcelable {

    /**
     * {@link android.os.Parcelable#CREATOR parcel creator}.
     */
    public static final Creator<AlfredLockCode> CREATOR = new Creator<AlfredLockCode>() {
        @Override
        public AlfredLockCode createFromParcel(Parcel source) {
            return new AlfredLockCode(source);
        }

        @Override
        public AlfredLockCode[] newArray(int size) {
            return new AlfredLockCode[size];
        }
    };

    private AlfredLock.CodeType codeType;
    private int codeIndex;
    private AlfredLock.CodeSchedule schedule;
    private String startTime;
    private String endTime;
    private boolean[] weekdays;

    /**
     * Reads fields in exactly the order writeToParcel writes them; valueOf throws if a stored name
     * is not a constant of that enum.
     */
    public AlfredLockCode(Parcel in) {
        this.codeType = AlfredLock.CodeType.valueOf(in.readString());
        this.codeIndex = in.readInt();
        this.schedule = AlfredLock.CodeSchedule.valueOf(in.readString());
        this.startTime = in.readString();
        this.endTime = in.readString();
        this.weekdays = in.createBooleanArray();
    }

    /**
     * Instantiates a new Alfred lock code.
     *
     * @param lockKey  the lock key
     * @param timeZone the time zone
     */
    public AlfredLockCode(KdsLockKey lockKey, TimeZone timeZone) {
        setScheduleData(lockKey, timeZone);
    }

    /**
     * A code with this constructor is always valid: no start or end time, and weekday flags built
     * from an empty day list.
     */
    public AlfredLockCode(AlfredLock.CodeType codeType, int codeIndex) {
        this.codeType = codeType;
        this.codeIndex = codeIndex;
        this.schedule = AlfredLock.CodeSchedule.ALWAYS;
        this.startTime = null;
        this.endTime = null;
        this.weekdays = Schedule.getWeekdays(new int[0]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // codeType and schedule must be non-null here, because name() is called on both.
        dest.writeString(this.codeType.name());
        dest.writeInt(this.codeIndex);
        dest.writeString(this.schedule.name());
        dest.writeString(this.startTime);
        dest.writeString(this.endTime);
        dest.writeBooleanArray(this.weekdays);
    }

    /**
     * Gets code index.
     *
     * @return the code index
     */
    public int getCodeIndex() {
        return codeIndex;
    }

    /**
     * Gets code type.
     *
     * @return the code type
     */
    public AlfredLock.CodeType getCodeType() {
        return codeType;
    }

    /**
     * Gets end time.
     *
     * @return the end time
     */
    public String getEndTime() {
        return endTime;
    }

    /**
     * Gets schedule.
     *
     * @return the schedule
     */
    public AlfredLock.CodeSchedule getSchedule() {
        return schedule;
    }

    /**
     * Gets start time.
     *
     * @return the start time
     */
    public String getStartTime() {
        return startTime;
    }

    /**
     * Gets weekdays.
     *
     * @return the weekdays
     */
    public boolean[] getWeekdays() {
        // Returns the stored array itself, so a caller's changes alter this object.
        return weekdays;
    }

    /**
     * Sets code index.
     *
     * @param codeIndex the code index
     */
    public void setCodeIndex(int codeIndex) {
        this.codeIndex = codeIndex;
    }

    /**
     * Sets code type.
     *
     * @param codeType the code type
     */
    public void setCodeType(AlfredLock.CodeType codeType) {
        this.codeType = codeType;
    }

    /**
     * Sets end time.
     *
     * @param endTime the end time
     */
    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * Sets schedule.
     *
     * @param schedule the schedule
     */
    public void setSchedule(AlfredLock.CodeSchedule schedule) {
        this.schedule = schedule;
    }

    /**
     * Sets schedule data.
     *
     * @param lockKey  the lock key
     * @param timeZone the time zone
     */
    public void setScheduleData(KdsLockKey lockKey, TimeZone timeZone) {
        this.codeType = KdsLockKey.convertCodeType(lockKey.getType());
        this.codeIndex = lockKey.getIndex();
        this.schedule = KdsLockKey.convertScheduleType(lockKey.getScheduleType());
        // For PERIOD schedules, start and end must be decimal seconds, or parseLong throws. Both
        // are shifted by the zone's raw offset, which ignores daylight saving. For example, +8h is
        // 28800000 ms, so 28800 s, and start "1000000" becomes "971200".
        if (this.schedule == AlfredLock.CodeSchedule.PERIOD) {
            long offset = timeZone.getRawOffset() / 1000;
            this.startTime = String.valueOf(Long.parseLong(lockKey.getStart()) - offset);
            this.endTime = String.valueOf(Long.parseLong(lockKey.getEnd()) - offset);
        } else {
            // Every other schedule kind keeps the key's start and end strings unchanged.
            this.startTime = lockKey.getStart();
            this.endTime = lockKey.getEnd();
        }
        this.weekdays = Schedule.getWeekdays(lockKey.getWeekdays());
    }

    /**
     * Sets start time.
     *
     * @param startTime the start time
     */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * Sets weekdays.
     *
     * @param weekdays the weekdays
     */
    public void setWeekdays(boolean[] weekdays) {
        this.weekdays = weekdays;
    }

    @Override
    public String toString() {
        // Renders with the device's default time zone, not the zone that was passed to
        // setScheduleData.
        Schedule schedule = new Schedule(TimeZone.getDefault());
        schedule.setType(KdsLockKey.convertScheduleType(this.schedule));
        schedule.setStart(startTime);
        schedule.setEnd(endTime);
        schedule.setWeekdays(weekdays);
        return String.format(Locale.getDefault(), "%s (%s)",
                KdsLockKey.printName((byte) KdsLockKey.getSourceType(codeType), codeIndex),
                schedule.getScheduleString());
    }
}
