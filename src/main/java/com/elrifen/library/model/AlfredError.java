/*
 * Error codes used by the library, grouped by source. The groups are common checks, the connection
 * dispatcher, requests, responses, binder pairing, WiFi bridge setup, the door lock and BLE
 * request outcomes, followed by a final pair for internal and no error. No numbers or message
 * texts are stored, so each constant is identified only by its name.
 */
package com.elrifen.library.model;

/**
 * 错误码信息
 */
public enum AlfredError
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////// common error
    LIBRARY_NOT_INIT,
    ILLEGAL_DEVICE,
    PASSWORD1_MISSING,
    ACCESS_DATA_MISSING,
    SYSTEM_TIME_TAMPERING,
    ACCESS_DATA_EXPIRED,

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////// dispatcher error
    CONNECTION_NOT_CREATED,
    CONNECTION_OCCUPIED,
    CONNECTION_CREATE_FAILED,
    CONNECTION_ON_UPDATE_MODE,
    CONNECTION_BUSYING,
    CONNECTION_DISCONNECTED,

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////// request error
    REQUSET_NOT_SUPPORTED,
    REQUEST_ILLEGAL_FORMAT,
    REQUEST_ILLEGAL_PARAMETER,
    REQUEST_TIMEOUT,
    REQUEST_FAILED,
    REQUEST_BUSYING,
    REQUEST_BLOCK_SAFE_MODE,
    REQUEST_BLOCK_INSIDE_LOCK,
    REQUEST_BLOCK_INIT_MASTER_CODE,

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////// response error
    RESPONSE_ILLEGAL_FORMAT,

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Binder device error
    PAIRED_BY_OTHERS,

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////// WiFi bridge error
    FETCH_BIND_TOKEN_FAILED,
    ENABLE_NETWORK_FAILED,

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Door lock error
    INCORRECT_MASTERCODE,

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////// BLE error
    BLE_REQUEST_FAILURE,
    BLE_REQUEST_NOT_AUTHORIZED,
    BLE_REQUEST_MALFORMED_COMMAND,
    BLE_REQUEST_UNSUPPORT_COMMAND,
    BLE_REQUEST_INVALID_FIELD,
    BLE_REQUEST_UNSUPPORTED_ATTRIBUTE,
    BLE_REQUEST_INVALID_VALUE,
    BLE_REQUEST_READ_ONLY,
    BLE_REQUEST_INSUFFICIENT_SPACE,
    BLE_REQUEST_DUPLICATE_EXISTS,
    BLE_REQUEST_NOT_FOUND,
    BLE_REQUEST_INVALID_DATA_TYPE,
    BLE_REQUEST_WRITE_ONLY,
    BLE_REQUEST_ACTION_DENIED,
    BLE_REQUEST_TIMEOUT,
    BLE_REQUEST_ABORT,
    BLE_REQUEST_INVALID_IMAGE,
    BLE_REQUEST_WAIT_FOR_DATA,
    BLE_REQUEST_NO_IMAGE_AVAILABLE,
    BLE_REQUEST_REQUIRE_MORE_IMAGE,
    BLE_REQUEST_NOTIFICATION_PENDING,
    BLE_REQUEST_HARDWARE_FAILURE,
    BLE_REQUEST_SOFTWARE_FAILURE,
    BLE_REQUEST_CALIBRATION_ERROR,
    BLE_REQUEST_NO_RESPONSE,

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////// other
    INTERNAL_ERROR,
    /**
     * NONE_ERROR is an ordinary member of the enum, so values() and any switch over this type
     * include it alongside the real failures.
     */
    NONE_ERROR,
    ;

    /**
     * Returns the declared constant name, so ILLEGAL_DEVICE gives "ILLEGAL_DEVICE". Renaming a
     * constant changes this text, and AlfredDeviceUpdater uses it as an exception message.
     */
    public String toDescription()
    {
        return name();
    }
}
