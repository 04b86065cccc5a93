/*
 * Entry step of lock registration, run when the preceding step reports back. An error goes to
 * Flutter as it stands. Otherwise the BLE device is parsed from its JSON string with the manager's
 * Gson, and a first registration attempt starts, chained to AlfredManagerRegisterLockBleCallback.
 */
package com.example.flutterapp.alfred

import com.elrifen.library.model.AlfredBleDevice
import com.example.flutterapp.alfred.model.AlfredErrorDetails
import io.flutter.plugin.common.MethodChannel

class AlfredManagerRegisterLockDeviceCallback(
    private val result: MethodChannel.Result,
    private val manager: AlfredManager,
    private val alfredBleDeviceString: String,
    private val rootPin: String,
    private val managerPin: String,
    private val language: String?,
    private val masterPinIndex: Int,
    private val volume: Int?
) : (AlfredErrorDetails?) -> Unit {

    override fun invoke(details: AlfredErrorDetails?) {
        if (details != null) {
            result.error(details.code, details.message, details.details)
        } else {
            // Gson builds the AlfredBleDevice from the JSON text; malformed JSON makes fromJson
            // throw inside this callback.
            val device =
                manager.gson.fromJson(alfredBleDeviceString, AlfredBleDevice::class.java)
            // The first attempt uses this fixed pin, not rootPin. rootPin and managerPin are
            // carried on to AlfredManagerRegisterLockBleCallback for configuration and for any
            // retry.
            val dummyRootPin = "12345678"
            manager.buildAndRegisterLock(
                manager.context,
                device,
                dummyRootPin,
                AlfredManagerRegisterLockBleCallback(
                    manager,
                    device,
                    rootPin,
                    managerPin,
                    language,
                    masterPinIndex,
                    volume,
                    result
                )
            )
        }
    }
}
