/*
 * Gson model of one connected device: alias, association status and type as raw ints, device id
 * and type, MAC and a connection timestamp, plus a local chosen flag. Getters wrap the raw ints in
 * enums, so unmapped status or type values come back as UNKNOWN. DeviceListBean changes the
 * association type through setAssocType.
 */
package com.elrifen.library.core.model;

import com.elrifen.library.model.DeviceType;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceBean implements Comparable<DeviceBean> {
	
	@SerializedName("aliasName")
	private String alias;
	
	@SerializedName("conStatus")
	private int status;
	
	@SerializedName("conType")
	private int type;
	
	@SerializedName("deviceId")
	private String deviceID;
	
	@SerializedName("deviceType")
	private int deviceType;
	
	@SerializedName("mac")
	private String mac;
	
	@SerializedName("conTs")
	private long timeStamp;

	@Expose(serialize = false, deserialize = false)
	private boolean chosen;

	/**
	 * Compares the other alias to this one, which gives descending alias order; both aliases must
	 * be non-null.
	 */
	@Override
	public int compareTo(DeviceBean o) {
		return o.getAlias().compareTo(alias);
	}

	public String getAlias() {
		return alias;
	}

	public DeviceAssocStatus getAssocStatus() {
		return DeviceAssocStatus.valueFrom(status);
	}
	
	public DeviceAssocType getAssocType() {
		return DeviceAssocType.valueFrom(type);
	}

	public String getDeviceID() {
		return deviceID;
	}

	public DeviceType getDeviceType() {
		return DeviceType.valueFrom(deviceType);
	}

	public int getDeviceTypeValue() {
		return deviceType;
	}

	public String getMac() {
		return mac;
	}

	public long getTimeStamp() { return timeStamp; }

	public boolean isChosen() {
		return chosen;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setAssocType(DeviceAssocType type) {
		this.type = type.toValue();
	}

	public void setChosen(boolean chosen) {
		this.chosen = chosen;
	}

}
