package com.elrifen.library.model;

/**
 * Defines device type.
 *
 */
public enum DeviceType {
    /**
     * Camera.
     */
    CAMERA(1),
    /**
     * Door lock.
     */
    DOOR_LOCK(2),
    /**
     * Battery camera.
     */
    BATTERY_CAMERA(3),
    /**
     * Door bell.
     */
    DOOR_BELL(4),
    /**
     * Gateway.
     */
    GATEWAY(8),
    /**
     * Wifi lock.
     */
    WIFI_LOCK(9),
    /**
     * Airer rack.
     */
    AIRER_RACK(10),
    /**
     * Safe box.
     */
    SAFE_BOX(11),
    /**
     * Face ID module.
     */
    FACE_ID_MODULE(800),
    /**
     * Unknown device type.
     */
    UNKNOWN(0);

    /**
     * The number exchanged with other systems. It differs from the ordinal, since 5 to 7 are
     * unused and 800 exists.
     */
    private int type;

    DeviceType(int type) {
        this.type = type;
    }

    /**
     * Value from.
     *
     * @param type the type
     * @return the device type
     */
    public static DeviceType valueFrom(int type) {
        // Linear search by that number. Unmatched numbers give UNKNOWN, as 0 itself does.
        for (DeviceType deviceType : DeviceType.values()) {
            if (deviceType.type == type) {
                return deviceType;
            }
        }
        return UNKNOWN;
    }

    /**
     * To value int.
     *
     * @return the int
     */
    public int toValue() {
        return this.type;
    }
}
