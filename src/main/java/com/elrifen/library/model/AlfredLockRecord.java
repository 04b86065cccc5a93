/*
 * Lock event type the SDK returns, built empty, from raw record bytes, or as a copy of a
 * KdsLockRecord.
 */
package com.elrifen.library.model;

import com.elrifen.library.business.model.KdsLockRecord;

/**
 * One lock event as the SDK hands it out.
 */
public class AlfredLockRecord extends KdsLockRecord {
    public AlfredLockRecord() {
        super();
    }

    public AlfredLockRecord(byte[] data) {
        super(data);
    }

    /**
     * Starts empty, then takes each of record's seven fields through the setters.
     */
    public AlfredLockRecord(KdsLockRecord record) {
        super();
        setEventID(record.getEventID());
        setTime(record.getTime());
        setType(record.getType());
        setIndex(record.getIndex());
        setType2(record.getType2());
        setIndex2(record.getIndex2());
        setName(record.getName());
    }
}
