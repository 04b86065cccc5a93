/*
 * Receives connection events for a lock being accessed and turns them into one outcome for the
 * callback. A failure or a null lock gives an ACCESS_LOCK_FAILED error. A connected lock is copied
 * into manager.alfredLockConnectedData before success is reported. Update-mode and disconnect
 * events do not call the callback; a disconnect instead triggers the manager's
 * onDisconnectCallback if one is set. Every event is logged to Logcat and Crashlytics.
 */
package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.ILockConnecter
import com.elrifen.library.model.AlfredError
import com.elrifen.library.model.AlfredLock
import com.example.flutterapp.alfred.model.AlfredErrorDetails
import com.example.flutterapp.alfred.model.AlfredLockData
import com.google.firebase.crashlytics.FirebaseCrashlytics

internal class AccessLockConnectCallback(
    private val manager: AlfredManager,
    private val deviceId: String,
    private val callback: (AlfredErrorDetails?) -> Unit
) : ILockConnecter.IConnectCallback {

    override fun onConnectFailed(alfredLock: AlfredLock?, alfredError: AlfredError?) {
        Log.d("AlfredManager", "initSDKAndAccessLock buildLock onConnectFailed $alfredLock error $alfredError")
        manager.sendCrashlyticsRecord(
            "ACCESS_LOCK_FAILED",
            lock = alfredLock,
            error = alfredError
        )
        // The code is ACCESS_LOCK_FAILED, the message is the error's name or null, and the details
        // are the fixed text onConnectFailed, so callers can tell this path from the null-lock
        // case below.
        callback.invoke(
            AlfredErrorDetails(
                "ACCESS_LOCK_FAILED",
                alfredError?.name,
                "onConnectFailed"
            )
        )
    }

    override fun onConnected(alfredLock: AlfredLock?) {
        Log.d("AlfredManager", "initSDKAndAccessLock buildLock onConnected $alfredLock")
        FirebaseCrashlytics.getInstance()
            .log("initSDKAndAccessLock buildLock onConnected $alfredLock")

        // A connection with no lock object is treated as a failure; the Crashlytics record carries
        // the deviceId because there is no lock to describe.
        if (alfredLock == null) {
            val error = AlfredErrorDetails(
                "ACCESS_LOCK_FAILED",
                "ACCESS_LOCK_FAILED",
                ""
            )
            manager.sendCrashlyticsRecord(
                "ACCESS_LOCK_FAILED",
                errorDetails = error,
                lock = "deviceId: $deviceId"
            )
            callback.invoke(error)
            return
        }

        // Stored before the callback runs, so later steps such as LanguageChangedCallback, which
        // serialises it, find the connection data in place.
        manager.alfredLockConnectedData = AlfredLockData(
            alfredLock.deviceID,
            alfredLock.password1,
            alfredLock.password2,
            alfredLock.systemID,
            false
        )
        callback.invoke(null)
    }

    /**
     * Only logs; the callback is not invoked here.
     */
    override fun onConnectedUpdateMode(alfredLock: AlfredLock?) {
        Log.d("AlfredManager", "initSDKAndAccessLock buildLock onConnectedUpdateMode $alfredLock")
        FirebaseCrashlytics.getInstance()
            .log("initSDKAndAccessLock buildLock onConnectedUpdateMode $alfredLock")
    }

    override fun onDisconnected(alfredLock: AlfredLock?) {
        Log.d("AlfredManager", "initSDKAndAccessLock buildLock onDisconnected $alfredLock ")
        FirebaseCrashlytics.getInstance()
            .log("initSDKAndAccessLock buildLock onDisconnected $alfredLock ")
        manager.onDisconnectCallback?.invoke()
    }
}
