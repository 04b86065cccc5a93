package com.elrifen.library.core.model;

import com.elrifen.library.R;
import com.elrifen.library.model.RecordType;
import com.elrifen.library.util.CommonUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Represents one timestamped device event, with its time held in seconds and its event id mapped
 * to a RecordType for display. Ordering puts the newest record first, and DeviceRecordSet relies
 * on that order to sort and drop duplicates. A head record, made by the time-only constructor,
 * carries no event and sorts before ordinary records at the same second. isSameDay and the
 * formatters scale seconds to milliseconds before working.
 */
public class DeviceRecord implements Serializable, Comparable<DeviceRecord> {

	private static final long serialVersionUID = 4068128809334389013L;

	@SerializedName("lockevent")
	private int eventID = 0;

	@SerializedName("time")
	private long time = 0;

	@Expose(serialize = false, deserialize = false)
	private boolean isNew = false;

	@Expose(serialize = false, deserialize = false)
	private boolean isHead = false;

	public DeviceRecord() {
		super();
	}

	public DeviceRecord(int eventID, long time) {
		this.eventID = eventID;
		this.time = time;
	}

	public DeviceRecord(long time) {
		this.time = time;
		isHead = true;
	}

	@Override
	public int compareTo(DeviceRecord o) {
		// The arguments are reversed so later times sort first; times 200 and 100 order as 200,
		// then 100. At equal times a head record comes first, then larger event ids. Records equal
		// in all three give 0, and a TreeSet treats those as duplicates.
		int compare = Long.compare(o.getTime(), time);
		if (compare == 0) {
			if (o.isHead() != isHead) {
				return isHead ? -1 : 1;
			}
			compare = Integer.compare(o.getEventID(), eventID);
		}
		return compare;
	}

	public int getEventID() {
		return eventID;
	}

	public RecordType getRecordType() {
		return RecordType.valueFrom(eventID);
	}

	public long getTime() {
		return time;
	}

	public boolean isHead() {
		return isHead;
	}

	public boolean isNew() {
		return isNew;
	}

	public boolean isSameDay(DeviceRecord record) {
		if (record == null) {
			return false;
		}
		
		// Days are aligned to multiples of 86,400,000 ms from the epoch, so they are UTC days
		// rather than days in a device zone. For example, a time of 90,000 s becomes 90,000,000 ms
		// and floors to 86,400,000; the other record matches if its millis lie in [86,400,000,
		// 172,800,000).
		long DAY_MILLIS_EDGE = TimeUnit.DAYS.toMillis(1);
		long timeMillis = time * 1000;
		long recordMillis = record.getTime() * 1000;
		long lowerMillis = timeMillis / DAY_MILLIS_EDGE * DAY_MILLIS_EDGE;

		return (recordMillis >= lowerMillis && recordMillis < lowerMillis + DAY_MILLIS_EDGE);
	}
	
	/**
	 * Converts seconds to millis and subtracts the zone's raw offset, which leaves out daylight
	 * saving, before formatting in that zone. showHeaderTime and showMessageTime do the same with
	 * other format resources.
	 */
	public String printTime(TimeZone timeZone) {
		return CommonUtils.formatDateWithZone((time * 1000) - timeZone.getRawOffset(), CommonUtils.getResourceString(R.string.inbox_time_format), timeZone);
	}

	public void setEventID(int eventID) {
		this.eventID = eventID;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String showAction() {
		return getRecordType().printDescription();
	}

	public String showHeaderTime(TimeZone timeZone) {
		return CommonUtils.formatDateWithZone((time * 1000) - timeZone.getRawOffset(), CommonUtils.getResourceString(R.string.inbox_header_time_format), timeZone);
	}

	public String showMessageTime(TimeZone timeZone) {
		return CommonUtils.formatDateWithZone((time * 1000) - timeZone.getRawOffset(), CommonUtils.getResourceString(R.string.inbox_message_time_format), timeZone);
	}

	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "{eventID: %d, time: %d}", eventID, time);
	}

}
