package com.example.flutterapp.alfred

import android.util.Log
import com.example.flutterapp.alfred.model.AlfredErrorDetails
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.flutter.plugin.common.MethodChannel

class DeleteLockCallback(
    private val result: MethodChannel.Result,
    private val manager: AlfredManager,
    private val deviceId: String
) : (AlfredErrorDetails?) -> Unit {

    override fun invoke(error: AlfredErrorDetails?) {
        if (error != null) {
            result.error(error.code, error.message, error.details)
        } else {
            if (manager.alfredLockManager?.isConnected == true) {
                Log.d(TAG, "deleteLock is connected")
                FirebaseCrashlytics.getInstance().log("deleteLock is connected")
                // Set before disconnect() so it is already in place if the disconnect event
                // arrives.
                manager.onDisconnectCallback = UnbindDeviceAction(manager, deviceId, result)
                manager.alfredLockManager?.disconnect()
            } else {
                Log.d(TAG, "deleteLock is not connected")
                FirebaseCrashlytics.getInstance().log("deleteLock is not connected")
                manager.unbindDevice(deviceId, result)
            }
        }
    }
}
