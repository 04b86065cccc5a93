/*
 * Converts the integer binding codes to binding states and back.
 */
package com.elrifen.library.core.model;

public enum BindStatus {
    IDEL(0x00), BOUND_BY_MYSELF(0x01), BOUND_BY_OTHERS(0x02), UNKNOWN(-1);

    private int status;

    private BindStatus(int value) {
        status = value;
    }

    /**
     * Linear search over the constants; any unmatched code, such as 5, yields UNKNOWN, whose
     * toValue is -1.
     */
    public static BindStatus valueFrom(int value) {
        for (BindStatus status : values()) {
            if (status.status == value) {
                return status;
            }
        }
        return UNKNOWN;
    }

    public int toValue() {
        return status;
    }
}
