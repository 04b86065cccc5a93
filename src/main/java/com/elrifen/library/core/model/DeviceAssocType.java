/*
 * Maps association type codes 0, 1 and 2 to HOST, GUEST and SLAVE; valueFrom turns any other code
 * into UNKNOWN.
 */
package com.elrifen.library.core.model;

public enum DeviceAssocType {
	HOST(0), GUEST(1), SLAVE(2), UNKNOWN(-1);
	
	private int type;
	
	DeviceAssocType(int type) {
		this.type = type;
	}
	
	public static DeviceAssocType valueFrom(int type) {
		for (DeviceAssocType t : DeviceAssocType.values()) {
			if (t.type == type) {
				return t;
			}
		}
		return UNKNOWN;
	}
	
	public int toValue() {
		return type;
	}
}
