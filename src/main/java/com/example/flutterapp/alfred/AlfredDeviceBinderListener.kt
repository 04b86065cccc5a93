/*
 * Listens for the outcome of registering a scanned BLE lock and reduces it to an error-or-null
 * callback. A registration error is recorded in Crashlytics together with the scanned device and
 * reported as REGISTER_LOCK_FAILED. Success only logs the bound device and access data before
 * signalling null.
 */
package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.ILockBinder
import com.elrifen.library.model.AlfredBinderDevice
import com.elrifen.library.model.AlfredBleDevice
import com.elrifen.library.model.AlfredError
import com.elrifen.library.model.AlfredLockAccessData
import com.example.flutterapp.alfred.model.AlfredErrorDetails
import com.google.firebase.crashlytics.FirebaseCrashlytics

class AlfredDeviceBinderListener(
    private val callback: (AlfredErrorDetails?) -> Unit,
    private val manager: AlfredManager,
    private val scannedBleDevice: AlfredBleDevice?
) : ILockBinder.IListener {

    override fun onRegisterError(
        message: String?,
        alfredError: AlfredError?
    ) {
        Log.d("AlfredManager", "onRegisterError $message - $alfredError")
        manager.sendCrashlyticsRecord(
            "REGISTER_LOCK_FAILED",
            message = message,
            error = alfredError,
            lock = scannedBleDevice
        )
        // The message argument goes only to Crashlytics; the error sent on carries the error's
        // name and description, both null when alfredError is null.
        callback.invoke(
            AlfredErrorDetails(
                "REGISTER_LOCK_FAILED",
                alfredError?.name,
                alfredError?.toDescription()
            )
        )
    }

    override fun onRegisterSuccess(
        alfredBinderDevice: AlfredBinderDevice?,
        alfredLockAccessData: AlfredLockAccessData?
    ) {
        Log.d("AlfredManager", "onRegisterSuccess $alfredBinderDevice - $alfredLockAccessData")
        FirebaseCrashlytics.getInstance()
            .log("onRegisterSuccess $alfredBinderDevice - $alfredLockAccessData")
        // Neither alfredBinderDevice nor alfredLockAccessData is passed on; they appear only in
        // the logs.
        callback.invoke(null)
    }
}
