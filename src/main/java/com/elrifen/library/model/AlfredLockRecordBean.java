package com.elrifen.library.model;

import com.elrifen.library.business.model.KdsLockRecord;
import com.elrifen.library.core.model.DeviceRecordBean;

/**
 * A page of a lock's records from the cloud.
 */
public class AlfredLockRecordBean extends DeviceRecordBean<KdsLockRecord> {
}
