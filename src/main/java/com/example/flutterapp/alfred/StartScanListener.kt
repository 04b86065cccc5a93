/*
 * Receives the outcome of a lock scan and answers the pending Flutter call. On error it logs,
 * sends a Crashlytics record and replies LOCK_SCAN_FAILED, with the error's name as the message
 * and its description as the details. On success it keeps only pairable devices and wraps each one
 * with its device ID. It then turns each wrapped device into JSON with the manager's Gson and
 * replies with that list.
 */
package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.ILockScanner
import com.elrifen.library.model.AlfredBleDevice
import com.elrifen.library.model.AlfredError
import com.example.flutterapp.alfred.model.AlfredBluetoothScannedDevice
import com.example.flutterapp.alfred.model.AlfredErrorCode
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.flutter.plugin.common.MethodChannel

internal class StartScanListener(
    private val result: MethodChannel.Result,
    private val manager: AlfredManager,
) : ILockScanner.IListener {

    override fun onScanError(error: AlfredError) {
        Log.d("AlfredManager", "startScan onScanError $error")
        manager.sendCrashlyticsRecord(AlfredErrorCode.LOCK_SCAN_FAILED, alfredError = error)

        val alfredError = error
        val name = alfredError.name
        val description = alfredError.toDescription()

        result.error(AlfredErrorCode.LOCK_SCAN_FAILED, name, description)
    }

    override fun onScanSuccess(devices: List<AlfredBleDevice>?) {
        Log.d("AlfredManager", "startScan onScanSuccess $devices")
        FirebaseCrashlytics.getInstance().log("startScan onScanSuccess $devices")

        // A null device list answers null, while an empty list answers an empty list, so the Dart
        // side must handle both.
        if (devices == null) result.success(null) else {
            // For example, three scanned devices of which one is pairable yield a one-element
            // list.
            val alfredBluetoothScannedDevices = devices.filter { device -> device.isPairable }
                .map { device ->
                    AlfredBluetoothScannedDevice(
                        device.deviceID,
                        device)
                }

            // Each device becomes its own JSON string, so Dart receives a list of strings, not one
            // JSON array.
            val alfredBluetoothScannedDeviceStrings = alfredBluetoothScannedDevices.map { device -> manager.gson.toJson(device) }
            result.success(alfredBluetoothScannedDeviceStrings)
        }
    }
}
