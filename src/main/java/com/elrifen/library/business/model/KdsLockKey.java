/*
 * A serializable lock key, or credential slot, is identified by a type byte and an index, and
 * carries a value plus an optional schedule (id, type, seven weekday flags, start and end
 * strings). Static helpers translate type bytes 0, 4, 3 and 7 to code types 1, 2, 3 and 8 and to
 * AlfredLock enums, and back, and build localized names from string resources. For period
 * schedules, start and end are kept as second counts with the lock zone's raw offset added:
 * getSchedule subtracts that offset and setSchedule adds it, so both must use the same zone.
 * Equality and hashing use only type and index.
 */
package com.elrifen.library.business.model;

import com.elrifen.library.R;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.strings.StringBuilders;
import com.elrifen.library.util.CommonUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class KdsLockKey implements Serializable {

	private static final long serialVersionUID = -1560960234158234703L;

	private static final String TAG = "KdsLockKey";

	// Key Type
	@SerializedName("type")
	private int type;

	@SerializedName("index")
	private int index;

	@SerializedName("value")
	private String value;

	/**
	 * Both Expose flags are false, so Gson leaves this flag out whenever it honours Expose
	 * annotations, and it never round-trips through JSON in that mode.
	 */
	@Expose(serialize = false, deserialize = false)
	private boolean isNew;

	/**
     * 计划id
     */
	@SerializedName("scheduleid") private int scheduleID;

    /**
     * 计划类型：always、weekly、period
     */
    @SerializedName("scheduletype") private int scheduleType;
	
	//定义星期，0：关闭  1：开启
	//[0,0,0,0,0,0,0]
    @SerializedName("week") private int[] weekdays;
    
    //开始时间
    @SerializedName("start") private String start;
    
	//结束时间
    @SerializedName("end") private String end;
	
	/**
	 * After clearSchedule the key has schedule id -1, type 1, seven zero weekday flags and empty
	 * start and end; type and index stay 0 and value stays null.
	 */
	public KdsLockKey() {
		clearSchedule();
	}
	
	/**
	 * getWeekdays returns the field itself, so the copy shares the same weekday array with the
	 * source and element changes show in both. isNew is reset to false rather than copied. A null
	 * source throws NullPointerException.
	 */
	public KdsLockKey(KdsLockKey key) {
		this.type = key.getType();
		this.index = key.getIndex();
		this.value = key.getValue();
		this.scheduleID = key.getScheduleID();
		this.scheduleType = key.getScheduleType();
		this.weekdays = key.getWeekdays();
		this.start = key.getStart();
		this.end = key.getEnd();
		this.isNew = false;
	}

    /**
     * Only the low 8 bits count because of the byte cast, so 260 becomes 4 and maps to
     * FINGERPRINT; any unlisted byte stays KEYPAD.
     */
    public static AlfredLock.CodeType convertCodeType(int codeType) {
        AlfredLock.CodeType type = AlfredLock.CodeType.KEYPAD;
        switch ((byte)codeType) {
            case 0:
                type = AlfredLock.CodeType.KEYPAD;
                break;
            case 4:
                type = AlfredLock.CodeType.FINGERPRINT;
                break;
            case 3:
                type = AlfredLock.CodeType.ACCESS_CARD;
                break;
            case 7:
                type = AlfredLock.CodeType.FACE_ID;
                break;
            default:
                break;
        }
        return type;
    }
    
    /**
     * Unlisted enum values fall back to 1, the same as ALWAYS.
     */
    public static int convertScheduleType(AlfredLock.CodeSchedule codeSchedule) {
        int type = 1;
        switch (codeSchedule) {
            case ALWAYS:
                type = 1;
                break;
            case WEEKLY:
                type = 2;
                break;
            case PERIOD:
                type = 3;
                break;
            default:
                break;
        }
        return type;
    }
    
    /**
     * Any number outside 1 to 3, including 0, yields ALWAYS.
     */
    public static AlfredLock.CodeSchedule convertScheduleType(int scheduleType) {
        AlfredLock.CodeSchedule type = AlfredLock.CodeSchedule.ALWAYS;
        switch (scheduleType) {
            case 1:
                type = AlfredLock.CodeSchedule.ALWAYS;
                break;
            case 2:
                type = AlfredLock.CodeSchedule.WEEKLY;
                break;
            case 3:
                type = AlfredLock.CodeSchedule.PERIOD;
                break;
            default:
                break;
        }
        return type;
    }
    
    private void debug(String msg) {
    }
    
    private void debug(String format, Object... args) {
        String.format(Locale.getDefault(), format, args);
    }
	
	// 锁端类型转换为编码类型
	public static int getCodeType(int codeType) {
        // Example: lock byte 7 gives code type 8. Any byte other than 0, 3, 4 or 7 gives 1, the
        // same as keypad.
        int type = 1;
        switch ((byte)codeType) {
            case 0:
                type = 1;
                break;
            case 4:
                type = 2;
                break;
            case 3:
                type = 3;
                break;
            case 7:
                type = 8;
                break;
            default:
                break;
        }
        return type;
    }
    
    /**
     * Uses the same numbers as the int overload: KEYPAD 1, FINGERPRINT 2, ACCESS_CARD 3, FACE_ID
     * 8.
     */
    public static int getCodeType(AlfredLock.CodeType codeType) {
        int type = 1;
        switch (codeType) {
            case KEYPAD:
                type = 1;
                break;
            case FINGERPRINT:
                type = 2;
                break;
            case ACCESS_CARD:
                type = 3;
                break;
            case FACE_ID:
                type = 8;
                break;
            default:
                break;
        }
        return type;
    }
	
	// 编码类型转换为锁端类型
	public static int getSourceType(int codeType) {
		// Inverse of getCodeType for the four known values, so getSourceType(getCodeType(7)) is
		// getSourceType(8), which is 7; unknown codes give 0, the keypad byte.
		int type = 0;
		switch ((byte)codeType) {
			case 1:
				type = 0;
				break;
			case 2:
				type = 4;
				break;
			case 3:
				type = 3;
				break;
            case 8:
                type = 7;
                break;
			default:
				break;
		}
		return type;
	}
	
	/**
	 * KEYPAD and every unlisted value land in the default branch and give 0.
	 */
	public static int getSourceType(AlfredLock.CodeType codeType) {
		int type;
		switch (codeType) {
			case FINGERPRINT:
				type = 4;
				break;
			case ACCESS_CARD:
				type = 3;
				break;
            case FACE_ID:
                type = 7;
                break;
			default:
				type = 0;
				break;
		}
		return type;
	}
	
	/**
	 * If the repository has no KdsLock for the id, the device's default zone is used; otherwise
	 * the zone comes from the lock's ext data.
	 */
	public static TimeZone getTimeZone(String deviceId) {
        KdsLock lock = DeviceRepositoryProxy.getInstance().repository.getKdsLock(deviceId);
        return null == lock ? TimeZone.getDefault() : lock.getExt().getTimeZone();
	}
    
    /**
     * Keypad indexes are compared as ints here, unlike the byte comparison in KdsLockRecord.
     * Unknown types fall through to the common_blank resource rather than an empty string.
     */
    public static String printName(byte type, int index) {
        int resId = R.string.common_blank;
        switch (type) {
            case 0:
                // Example: type 0 with index 5 skips these three checks and returns the PIN
                // template filled with 5.
                if (index == 250) {
                    resId = R.string.temporary_key;
                } else if (index == 252) {
                    resId = R.string.lock_pin_key_disposable;
                } else if (index == 254) {
                    resId = R.string.lock_pin_key_administrator;
                } else {
                    return CommonUtils.getFormattedResourceString(R.string.lock_pin_key_tmpl, index);
                }
                break;
            case 4:
                return CommonUtils.getFormattedResourceString(R.string.lock_fingerprint_tmpl, index);
            case 3:
                return CommonUtils.getFormattedResourceString(R.string.lock_access_card_tmpl, index);
            case 7:
                return CommonUtils.getFormattedResourceString(R.string.lock_face_id_tmpl, index);
            default:
                break;
        }
        return CommonUtils.getResourceString(resId);
    }
	
	/**
	 * Unlike printName, an unknown type returns an empty string without a resource lookup.
	 */
	public static String printType(byte type) {
		int resId;
		switch (type) {
			case 0:
				resId = R.string.lock_pin_key;
				break;
			case 4:
				resId = R.string.lock_fingerprint;
				break;
			case 3:
				resId = R.string.lock_access_card;
				break;
            case 7:
                resId = R.string.lock_face_id;
                break;
			default:
				return "";
		}
		return CommonUtils.getResourceString(resId);
	}
	
	/**
	 * Two nulls count as equal and exactly one null as unequal. Otherwise both keys are turned
	 * into Schedule objects in the same zone, so period times are compared after the offset is
	 * removed.
	 */
	public static boolean scheduleEquals(TimeZone timeZone, KdsLockKey o1, KdsLockKey o2) {
        if (null == o1 && null == o2) return true;
        else if (null == o1 && null != o2 || null != o1 && null == o2) return false;
        else return o1.getSchedule(timeZone).equals(o2.getSchedule(timeZone));
    }
	
	public void clearSchedule() {
        scheduleID = -1;
        scheduleType = 1;
        weekdays = new int[] { 0, 0, 0, 0, 0, 0, 0 };
        start = "";
        end = "";
    }

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof KdsLockKey) {
			KdsLockKey o = (KdsLockKey) obj;
			return this.type == o.getType() && this.index == o.getIndex();
		} else {
			return super.equals(obj);
		}
	}

	public String getEnd() {
        return end;
    }
	
	public int getIndex() {
		return index;
	}
	
	/**
     * 按设备Id对应锁的时区获取计划
     */
    public Schedule getSchedule(String deviceId) {
        return getSchedule(getTimeZone(deviceId));
    }
    
    /**
     * 按指定时区获取计划
     */
    public Schedule getSchedule(TimeZone timeZone) {
        // A stored schedule type of 0 is reported as 1.
        Schedule schedule = new Schedule(timeZone);
        schedule.setId(scheduleID);
        schedule.setType(scheduleType == 0 ? 1 : scheduleType);
        schedule.setWeekdays(Schedule.getWeekdays(weekdays));

        // Example: with a raw offset of +28800 s, stored start "1000028800" becomes "1000000000".
        // Long.parseLong throws NumberFormatException if start or end is empty, as after
        // clearSchedule, while the type is 3.
        if (scheduleType == 3) {
            // getRawOffset is in milliseconds, so dividing by 1000 gives seconds; daylight saving
            // is not included.
            long offset = schedule.getTimeZone().getRawOffset() / 1000;
            debug("# Lock TimeZone offset seconds: %d", offset);
            long startSecond = Long.parseLong(start);
            debug("# Start time: %d (UTC time: %d)", startSecond, startSecond-offset);
            
            String _start = String.valueOf(startSecond-offset);
            schedule.setStart(_start);

            long endSecond = Long.parseLong(end);
            debug("# End time: %d (UTC time: %d)", endSecond, endSecond-offset);
            
            String _end = String.valueOf(endSecond-offset);
            schedule.setEnd(_end);

        } else {
            // Non-period schedules pass start and end through unchanged.
            schedule.setStart(start);
            schedule.setEnd(end);
        }

        return schedule;
    }
    
    public int getScheduleID() {
        return scheduleID;
    }
    
    public int getScheduleType() {
        return scheduleType;
    }

    public String getStart() {
        return start;
    }

    public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public int[] getWeekdays() {
        return weekdays;
    }

	/**
	 * Hashes the same two fields that equals compares, so equal keys always share a hash code.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(type, index);
	}
	
	public boolean isNew() {
		return isNew;
	}
	
	public String printName() {
		return printName((byte) type, index);
	}
	
	public String printType() {
		return printType((byte) type);
	}

	public void setEnd(String end) {
        this.end = end;
    }

    public void setIndex(int index) {
		this.index = index;
	}

    public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	/**
	 * Inverse of getSchedule. Example: schedule start "1000000000" in a zone with raw offset
	 * +28800 s is stored as "1000028800", and getSchedule with that zone gives back "1000000000".
	 * The offset comes from the schedule's own zone.
	 */
	public void setSchedule(Schedule schedule) {
        scheduleID = schedule.getId();
        scheduleType = schedule.getType();
        weekdays = Schedule.getWeekdays(schedule.getWeekdays());
        if (schedule.getType() == Schedule.TYPE_PERIOD) {
            long offset = schedule.getTimeZone().getRawOffset() / 1000;
            debug("# Lock TimeZone offset seconds: %d", offset);
            long startTime = Long.parseLong(schedule.getStart());
            debug("# Start time: %d (UTC time: %d)", offset+startTime, startTime);
            start = String.valueOf(offset+startTime);
            
            long endTime = Long.parseLong(schedule.getEnd());
            debug("# End time: %d (UTC time: %d)", offset+endTime, endTime);
            
            end = String.valueOf(offset+endTime);
        } else {
            start = schedule.getStart();
            end = schedule.getEnd();
        }
    }

    public void setScheduleID(int scheduleID) {
        this.scheduleID = scheduleID;
    }

    public void setScheduleType(int scheduleType) {
        this.scheduleType = scheduleType;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setType(int type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}

    public void setWeekdays(int[] weekdays) {
        this.weekdays = weekdays;
    }

    /**
     * The zone is looked up from the repository by device id, as in getSchedule(String).
     */
    public String showSchedule(String deviceId) {
        Schedule schedule = getSchedule(deviceId);
        return schedule.getScheduleString();
    }
    
    public String showSchedule(TimeZone timeZone) {
        Schedule schedule = getSchedule(timeZone);
        return schedule.getScheduleString();
    }
    
    /**
     * Produces text such as "{4, 2}" for type 4, index 2.
     */
    @Override
	public String toString() {
		return StringBuilders.newBuilder("{").append(type).append(", ").append(index).append("}").toString();
	}
}
