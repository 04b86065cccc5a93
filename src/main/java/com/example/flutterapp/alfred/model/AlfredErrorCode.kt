/*
 * Holds the error codes passed to MethodChannel.Result.error and to manager.sendCrashlyticsRecord.
 * Each value is identical to its constant's name, so the Dart side matches on the same text.
 */
package com.example.flutterapp.alfred.model

class AlfredErrorCode {
    /**
     * Companion const vals allow use without an instance, as in AlfredErrorCode.LOCK_SCAN_FAILED,
     * and are inlined at compile time.
     */
    companion object {
        const val ACCESS_LOCK_FAILED = "ACCESS_LOCK_FAILED"
        const val ADD_WIFI_TO_BRIDGE_FAILED = "ADD_WIFI_TO_BRIDGE_FAILED"
        const val CHANGE_LANGUAGE_FAILED = "CHANGE_LANGUAGE_FAILED"
        const val CHANGE_VOLUME_FAILED = "CHANGE_VOLUME_FAILED"
        const val CONNECT_BRIDGE_FAILED = "CONNECT_BRIDGE_FAILED"
        const val DELETE_MASTER_PIN_FAILED = "DELETE_MASTER_PIN_FAILED"
        const val DELETE_SUITE_PIN_FAILED = "DELETE_SUITE_PIN_FAILED"
        const val FOUND_HOTSPOT_FAILED = "FOUND_HOTSPOT_FAILED"
        const val INIT_SDK_FAILED = "INIT_SDK_FAILED"
        const val LOCK_GET_CONFIG_FAILED = "LOCK_GET_CONFIG_FAILED"
        const val LOCK_SCAN_FAILED = "LOCK_SCAN_FAILED"
        const val OPERATE_LOCK_FAILED = "OPERATE_LOCK_FAILED"
        const val PAIR_BRIDGE_LOCK_FAILED = "PAIR_BRIDGE_LOCK_FAILED"
        const val QUERY_DEVICES_FAILED = "QUERY_DEVICES_FAILED"
        const val REGISTER_LOCK_FAILED = "REGISTER_LOCK_FAILED"
        const val REGISTER_SDK_FAILED = "REGISTER_SDK_FAILED"
        const val REQUEST_WIFI_LIST_FAILED = "REQUEST_WIFI_LIST_FAILED"
        const val ROOT_PIN_FAILED = "ROOT_PIN_FAILED"
        const val SUITE_PIN_FAILED = "SUITE_PIN_FAILED"
        const val UNBIND_LOCK_FAILED = "UNBIND_LOCK_FAILED"
        /**
         * Both unpair callbacks use this code, whether the device query, starting the unpair or
         * the unpair itself fails.
         */
        const val UNPAIR_BRIDGE_LOCK_FAILED = "UNPAIR_BRIDGE_LOCK_FAILED"
    }
}
