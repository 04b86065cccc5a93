/*
 * Describes when something applies: always; weekly, on chosen weekdays between start and end; or
 * for a period between two epoch-second values held as strings. Weekdays are stored as seven 0/1
 * ints, and the static helpers convert them to booleans or to a seven-bit mask in which index i
 * maps to bit i. getScheduleString turns the schedule into localized text in the stored time zone.
 * equals compares only the fields that matter for the type.
 */
package com.elrifen.library.core.model;

import com.elrifen.library.R;
import com.elrifen.library.util.CommonUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class Schedule implements Serializable {

	private static final long serialVersionUID = -8887224220271563439L;

	public static final int TYPE_ALWAYS = 1;
	public static final int TYPE_WEEKLY = 2;
	public static final int TYPE_PERIOD = 3;

	/**
	 * Reads bit i of the mask into slot i; mask 5 (binary 101) gives {1,0,1,0,0,0,0}. The eighth
	 * bit is ignored.
	 */
	public static int[] getWeekdays(byte mask) {
		return new int[]{
			(mask >> 0) & 1,
            (mask >> 1) & 1,
			(mask >> 2) & 1,
            (mask >> 3) & 1,
			(mask >> 4) & 1,
            (mask >> 5) & 1,
			(mask >> 6) & 1
        };
	}

	/**
	 * A null array, or one of any length other than seven, yields all zeros.
	 */
	public static int[] getWeekdays(boolean[] weekdays) {
		if (weekdays != null && weekdays.length == 7) {
			return new int[] {
				(weekdays[0] ? 1 : 0), (weekdays[1] ? 1 : 0), (weekdays[2] ? 1 : 0), (weekdays[3] ? 1 : 0),
				(weekdays[4] ? 1 : 0), (weekdays[5] ? 1 : 0), (weekdays[6] ? 1 : 0)
			};
		}
		return new int[] {0, 0, 0, 0, 0, 0, 0};
	}

	/**
	 * Only entries equal to 1 count as set, so 2 or -1 gives false.
	 */
	public static boolean[] getWeekdays(int[] weekdays) {
		if (weekdays != null && weekdays.length == 7) {
			return new boolean[] {
				weekdays[0] == 1, weekdays[1] == 1, weekdays[2] == 1, weekdays[3] == 1,
				weekdays[4] == 1, weekdays[5] == 1, weekdays[6] == 1
			};
		}
		return new boolean[] {false, false, false, false, false, false, false};
	}

	/**
	 * Inverse of getWeekdays(byte): {true,false,true,false,false,false,false} gives 1 | 4 = 5.
	 * Shifts bind tighter than |, so each term lands on its own bit, and using only seven bits
	 * keeps the byte non-negative.
	 */
	public static byte getWeekdaysMask(boolean[] weekdays) {
		if (weekdays != null && weekdays.length == 7) {
			return (byte) (0
						   | (weekdays[0] ? 1 : 0)
						   | (weekdays[1] ? 1 : 0) << 1
						   | (weekdays[2] ? 1 : 0) << 2
						   | (weekdays[3] ? 1 : 0) << 3
						   | (weekdays[4] ? 1 : 0) << 4
						   | (weekdays[5] ? 1 : 0) << 5
						   | (weekdays[6] ? 1 : 0) << 6
                   );
		}
		return 0;
	}

	/**
	 * Defaults are id -1, the always type, no weekdays and empty start and end strings.
	 */
	private int id = -1;
	private int type = TYPE_ALWAYS;
	private int[] weekdays = new int[] {0, 0, 0, 0, 0, 0, 0};
	private String start = "";
	private String end = "";
	private TimeZone timeZone;

	/**
	 * A null zone is replaced by the device default here, whereas setTimeZone stores whatever it
	 * is given.
	 */
	public Schedule(TimeZone timeZone) {
		this.timeZone = (timeZone == null ? TimeZone.getDefault() : timeZone);
	}

	@Override
	public boolean equals(Object object) {
    	// The types must match first. After that, always schedules are all equal, weekly ones also
    	// compare start, end and weekdays, and period ones compare start and end. Neither id nor
    	// time zone takes part, and a schedule of an unknown type is never equal, not even to
    	// itself.
    	if (object instanceof Schedule) {
			Schedule another = (Schedule) object;
			
			if (another.getType() != type) {
				return false;
			}
			
			switch (another.getType()) {
			case TYPE_ALWAYS:
				return true;
			case TYPE_WEEKLY:
				return (another.getStart().equals(start) && another.getEnd().equals(end) && Arrays.equals(another.getWeekdays(), getWeekdays(weekdays)));
			case TYPE_PERIOD:
				return (another.getStart().equals(start) && another.getEnd().equals(end));
			default:
				return false;
			}
		}
        // A non-Schedule argument falls back to Object identity.
        return super.equals(object);
    }

	public String getEnd() {
		return end;
	}

	public int getId() {
		return id;
	}
	
	public String getScheduleString() {
		// The forever text is the result for the always type, for unknown types, and when the
		// period values fail to parse.
		String scheduleStr = CommonUtils.getResourceString(R.string.shared_key_schedule_forever);
		switch (type) {
		case TYPE_ALWAYS:
    		break;
    	case TYPE_WEEKLY:
    		// Weekly start and end strings are inserted exactly as stored, without parsing.
    		scheduleStr = CommonUtils.getFormattedResourceString(R.string.shared_key_schedule_weekly_tmpl, Weekday.showDescription(getWeekdays(weekdays)), start, end);
    		break;
    	case TYPE_PERIOD:
    		try {
				// Period bounds are epoch seconds, scaled to millis and formatted in this
				// schedule's zone with the current locale.
				Date from = new Date(Long.parseLong(start) * 1000), to = new Date(Long.parseLong(end) * 1000);
				DateFormat df = new SimpleDateFormat(CommonUtils.getResourceString(R.string.shared_key_schedule_format), CommonUtils.getCurrentLocale());
				df.setTimeZone(timeZone);
				scheduleStr = CommonUtils.getFormattedResourceString(R.string.shared_key_schedule_period_tmpl, df.format(from), df.format(to));
			} catch (NumberFormatException e) {
			}
    		break;
    	}
		return scheduleStr;
	}

	public String getStart() {
		return start;
	}
	
	public TimeZone getTimeZone() {
		return timeZone;
	}

	public int getType() {
		return type;
	}

	/**
	 * Returns a new boolean array on each call, so changing it does not alter this schedule;
	 * setWeekdays does that.
	 */
	public boolean[] getWeekdays() {
		return Schedule.getWeekdays(weekdays);
	}
	
	public byte getWeekdaysMask() {
		return getWeekdaysMask(getWeekdays(weekdays));
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setStart(String start) {
		this.start = start;
	}
	
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Input that is null or not seven long is ignored, and the previous weekdays remain.
	 */
	public void setWeekdays(boolean[] weekdays) {
		if (weekdays != null && weekdays.length == 7) {
			this.weekdays = new int[] {
				weekdays[0] ? 1 : 0, weekdays[1] ? 1 : 0, weekdays[2] ? 1 : 0, weekdays[3] ? 1 : 0, 
				weekdays[4] ? 1 : 0, weekdays[5] ? 1 : 0, weekdays[6] ? 1 : 0
			};
		}
	}

}
