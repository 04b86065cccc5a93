/*
 * Generic JSON page of device records: the lasttime value and a logs list of the subclass's record
 * type. Neither field has an initializer, so they keep 0 and null when their keys are absent.
 */
package com.elrifen.library.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public abstract class DeviceRecordBean<RECORD extends DeviceRecord> {

	@SerializedName("lasttime")
	private long lastTime;
	
	@SerializedName("logs")
	private List<RECORD> records;

	public long getLastTime() {
		return lastTime;
	}

	public List<RECORD> getRecords() {
		return records;
	}

}
