/*
 * Pairs a scanned BLE lock with its ID, for JSON conversion by the scan listener.
 */
package com.example.flutterapp.alfred.model

import com.elrifen.library.model.AlfredBleDevice
import java.io.Serializable

data class AlfredBluetoothScannedDevice(
    val deviceId: String,
    val device: AlfredBleDevice
) : Serializable
