package com.elrifen.library.business.model;

import com.elrifen.library.model.AlfredLockRecord;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Lock records without repeats, in the order they were added.
 */
public final class AlfredLockRecordSet extends LinkedHashSet<AlfredLockRecord> {

    public AlfredLockRecordSet addRecords(List<AlfredLockRecord> records) {
        addAll(records);
        return this;
    }
}
