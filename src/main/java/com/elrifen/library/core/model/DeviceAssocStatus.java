/*
 * Maps association status codes 0 and 1 to INVALID and VALID; valueFrom turns any other code,
 * including -1, into UNKNOWN.
 */
package com.elrifen.library.core.model;

public enum DeviceAssocStatus {
	INVALID(0), VALID(1), UNKNOWN(-1);
	
	private int status;
	
	DeviceAssocStatus(int status) {
		this.status = status;
	}
	
	public static DeviceAssocStatus valueFrom(int status) {
		for (DeviceAssocStatus s : DeviceAssocStatus.values()) {
			if (s.status == status) {
				return s;
			}
		}
		return UNKNOWN;
	}
	
	public int toValue() {
		return status;
	}
}
