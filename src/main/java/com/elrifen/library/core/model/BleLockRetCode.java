/*
 * Turns the one-byte result code of a lock's BLE reply into a constant and from that into the
 * library's AlfredError. Codes with no dedicated error share INTERNAL_ERROR. Any byte not listed
 * falls back to NO_THING, which is reported as BLE_REQUEST_NO_RESPONSE.
 */
package com.elrifen.library.core.model;

import com.elrifen.library.model.AlfredError;

public enum BleLockRetCode {
    /**
     * Codes are stored as signed bytes, so (byte) 0x80 is -128; valueFrom must get the raw byte,
     * since an int masked with 0xFF such as 128 would never match.
     */
    SUCCESS((byte) 0x00, AlfredError.NONE_ERROR), // Succeed
    FAILURE((byte) 0x01, AlfredError.BLE_REQUEST_FAILURE), // Failed
    NOT_AUTHORIZED((byte) 0x7E, AlfredError.BLE_REQUEST_NOT_AUTHORIZED),
    RESERVED_FIELD_NOT_ZERO((byte) 0x7F, AlfredError.INTERNAL_ERROR),
    MALFORMED_COMMAND((byte) 0x80, AlfredError.BLE_REQUEST_MALFORMED_COMMAND),
    UNSUPPORT_COMMAND((byte) 0x81, AlfredError.BLE_REQUEST_UNSUPPORT_COMMAND),
    UNSUP_GENERAL_COMMAND((byte) 0x82, AlfredError.INTERNAL_ERROR),
    UNSUP_MANUF_COMMAND((byte) 0x83, AlfredError.INTERNAL_ERROR),
    UNSUP_MANUF_GENERAL_COMMAND((byte) 0x84, AlfredError.INTERNAL_ERROR),
    INVALID_FIELD((byte) 0x85, AlfredError.BLE_REQUEST_INVALID_FIELD),
    UNSUPPORTED_ATTRIBUTE((byte) 0x86, AlfredError.BLE_REQUEST_UNSUPPORTED_ATTRIBUTE),
    INVALID_VALUE((byte) 0x87, AlfredError.BLE_REQUEST_INVALID_VALUE),
    READ_ONLY((byte) 0x88, AlfredError.BLE_REQUEST_READ_ONLY),
    INSUFFICIENT_SPACE((byte) 0x89, AlfredError.BLE_REQUEST_INSUFFICIENT_SPACE),
    DUPLICATE_EXISTS((byte) 0x8A, AlfredError.BLE_REQUEST_DUPLICATE_EXISTS),
    NOT_FOUND((byte) 0x8B, AlfredError.BLE_REQUEST_NOT_FOUND),
    UNREPORTABLE_ATTRIBUTE((byte) 0x8C, AlfredError.INTERNAL_ERROR),
    INVALID_DATA_TYPE((byte) 0x8D, AlfredError.BLE_REQUEST_INVALID_DATA_TYPE),
    INVALID_SELECTOR((byte) 0x8E, AlfredError.INTERNAL_ERROR),
    WRITE_ONLY((byte) 0x8F, AlfredError.BLE_REQUEST_WRITE_ONLY),
    INCONSISTENT_STARTUP_STATE((byte) 0x90, AlfredError.INTERNAL_ERROR),
    DEFINED_OUT_OF_BAND((byte) 0x91, AlfredError.INTERNAL_ERROR),
    INCONSISTENT((byte) 0x92, AlfredError.INTERNAL_ERROR),
    ACTION_DENIED((byte) 0x93, AlfredError.BLE_REQUEST_ACTION_DENIED),
    TIMEOUT((byte) 0x94, AlfredError.BLE_REQUEST_TIMEOUT),
    ABORT((byte) 0x95, AlfredError.BLE_REQUEST_ABORT),
    INVALID_IMAGE((byte) 0x96, AlfredError.BLE_REQUEST_INVALID_IMAGE),
    WAIT_FOR_DATA((byte) 0x97, AlfredError.BLE_REQUEST_WAIT_FOR_DATA),
    NO_IMAGE_AVAILABLE((byte) 0x98, AlfredError.BLE_REQUEST_NO_IMAGE_AVAILABLE),
    REQUIRE_MORE_IMAGE((byte) 0x99, AlfredError.BLE_REQUEST_REQUIRE_MORE_IMAGE),
    NOTIFICATION_PENDING((byte) 0x9A, AlfredError.BLE_REQUEST_NOTIFICATION_PENDING),
    HARDWARE_FAILURE((byte) 0xC0, AlfredError.BLE_REQUEST_HARDWARE_FAILURE),
    SOFTWARE_FAILURE((byte) 0xC1, AlfredError.BLE_REQUEST_SOFTWARE_FAILURE),
    CALIBRATION_ERROR((byte) 0xC2, AlfredError.BLE_REQUEST_CALIBRATION_ERROR),
    UNSUPPORTED_CLUSTER((byte) 0xC3, AlfredError.INTERNAL_ERROR),
    /**
     * NO_THING is both the 0xFF reply and the fallback for unknown codes.
     */
    NO_THING((byte) 0xFF, AlfredError.BLE_REQUEST_NO_RESPONSE);

    private byte code;

    private AlfredError error;

    BleLockRetCode(byte code, AlfredError error) {
        this.code = code;
        this.error = error;
    }

    /**
     * Linear search; valueFrom((byte) 0x8B) gives NOT_FOUND, while an unlisted byte such as 0x50
     * gives NO_THING.
     */
    public static BleLockRetCode valueFrom(byte code) {
        for (BleLockRetCode ret : values()) {
            if (ret.code == code) {
                return ret;
            }
        }
        return NO_THING;
    }

    /**
     * Several constants return the same INTERNAL_ERROR, so the original code cannot be recovered
     * from the error.
     */
    public AlfredError toError() {
        return error;
    }

}
