/*
 * Keeps device records in a TreeSet ordered by DeviceRecord.compareTo, newest first, so adding a
 * record equal to one already present is ignored. addRecords skips implausible timestamps, inserts
 * the rest and returns only the records actually inserted, flagged as new or not.
 */
package com.elrifen.library.core.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class DeviceRecordSet<RECORD extends DeviceRecord> extends TreeSet<RECORD> {
	
	public static final int CLOUD_INQUIRY_LIMIT = 20;
	private static final long serialVersionUID = 2440574914468004720L;

	/**
	 * Takes milliseconds; anything below the fixed lower bound, or more than one day past the
	 * current clock, is rejected.
	 */
	private boolean isIllegalTime(long the) {
		return the < 1514764800000L || the > System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
	}

	public final List<RECORD> addRecords(Collection<RECORD> collection) {
		return addRecords(collection, true);
	}
	
	public final List<RECORD> addRecords(Collection<RECORD> collection, boolean isNew) {
		List<RECORD> added = new ArrayList<>();
		for (RECORD record : collection) {
			// Seconds are scaled to millis for the check. The new flag is set only on records the
			// set accepted, so rejected duplicates keep their flag.
			if (!isIllegalTime(record.getTime() * 1000) && add(record)) {
				record.setNew(isNew);
				added.add(record);
			}
		}
		return added;
	}

}
