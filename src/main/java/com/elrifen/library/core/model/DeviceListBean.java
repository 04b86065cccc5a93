/*
 * Holds the device list from one JSON response: connection entries under conDevices and general
 * entries under devGenerals, matched by device id. Lookups scan linearly and return the first
 * match or null. assign and unassign keep three facts in step for a host/slave pair: the host's
 * slaves list, the guest's master id and the association type of the guest's connection entry.
 */
package com.elrifen.library.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceListBean {

	@SerializedName("conDevices")
	private List<DeviceBean> devices = new ArrayList<>();
	
	@SerializedName("devGenerals")
	private List<DeviceGeneralBean> deviceGenerals = new ArrayList<>();

	/**
	 * The scan keeps the last general entry matching each id, and equal ids make host and guest
	 * the same entry. The guest's master must be non-null, because equals is called on it.
	 */
	public boolean assign(String deviceId, String slaveDevId) {
		DeviceGeneralBean host = null;
		DeviceGeneralBean guest = null;
		for (DeviceGeneralBean device : deviceGenerals) {
			if (device.getDeviceID().equals(deviceId)) {
				host = device;
			}
			if (device.getDeviceID().equals(slaveDevId)) {
				guest = device;
			}
		}
		if (host == null || guest == null) {
			return false;
		}
		// An existing link counts as success and changes nothing.
		if (host.getSlaves().contains(slaveDevId) && guest.getMaster().equals(deviceId)) {
			return true;
		}

		// The general entries are updated before the connection entry is looked up, so they stay
		// linked even when the loop below finds no entry and returns false.
		host.getSlaves().add(slaveDevId);
		guest.setMaster(deviceId);
		for (DeviceBean device : devices) {
			if (device.getDeviceID().equals(slaveDevId)) {
				device.setAssocType(DeviceAssocType.SLAVE);
				return true;
			}
		}
		return false;
	}

	public void clear() {
		devices.clear();
		deviceGenerals.clear();
	}

	public DeviceBean getDevice(String deviceId) {
		for (DeviceBean device : devices) {
			if (device.getDeviceID().equals(deviceId)) {
				return device;
			}
		}
		return null;
	}

	public DeviceGeneralBean getDeviceGeneral(String deviceId) {
		for (DeviceGeneralBean devGeneral : deviceGenerals) {
			if (devGeneral.getDeviceID().equals(deviceId)) {
				return devGeneral;
			}
		}
		return null;
	}

	public List<DeviceGeneralBean> getDeviceGenerals() {
		return deviceGenerals;
	}

	public List<DeviceBean> getDevices() {
		return devices;
	}

	/**
	 * Counts only entries whose association type is GUEST.
	 */
	public int getGuestDeviceNumber() {
		int count = 0;
		for (DeviceBean device : devices) {
			if (device.getAssocType() == DeviceAssocType.GUEST) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts every entry that is not GUEST, so HOST, SLAVE and UNKNOWN entries each add one.
	 */
	public int getHostDeviceNumber() {
		int count = 0;
		for (DeviceBean device : devices) {
			if (device.getAssocType() != DeviceAssocType.GUEST) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A missing entry or a null list yields a fresh empty list that is stored nowhere; a found
	 * list is the live one.
	 */
	public List<String> getSlaves(String deviceId) {
		DeviceGeneralBean devGeneral = getDeviceGeneral(deviceId);
		return ((devGeneral == null || devGeneral.getSlaves() == null) ? new ArrayList<>() : devGeneral.getSlaves());
	}

	/**
	 * Clearing comes first, so passing this same object leaves both lists empty.
	 */
	public void rebuild(DeviceListBean list) {
		clear();
		devices.addAll(list.getDevices());
		deviceGenerals.addAll(list.getDeviceGenerals());
	}

	/**
	 * Only the first matching entry is renamed; an unknown id does nothing.
	 */
	public void rename(String deviceId, String alias) {
		for (DeviceBean device : devices) {
			if (device.getDeviceID().equals(deviceId)) {
				device.setAlias(alias);
				break;
			}
		}
	}

	/**
	 * Fails unless the host already lists the slave and the guest names the host as its master. On
	 * success the slave's connection entry goes back to HOST.
	 */
	public boolean unassign(String deviceId, String slaveDevId) {
		DeviceGeneralBean host = null;
		DeviceGeneralBean guest = null;
		for (DeviceGeneralBean device : deviceGenerals) {
			if (device.getDeviceID().equals(deviceId)) {
				host = device;
			}
			if (device.getDeviceID().equals(slaveDevId)) {
				guest = device;
			}
		}
		if (host == null || guest == null) {
			return false;
		}
		if (!host.getSlaves().contains(slaveDevId) || !guest.getMaster().equals(deviceId)) {
			return false;
		}

		// remove takes the String as an object, so it removes one occurrence of the id rather than
		// an element at an index.
		host.getSlaves().remove(slaveDevId);
		guest.setMaster("");
		for (DeviceBean device : devices) {
			if (device.getDeviceID().equals(slaveDevId)) {
				device.setAssocType(DeviceAssocType.HOST);
				return true;
			}
		}
		return false;
	}
	
}
