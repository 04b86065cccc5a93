/*
 * Completes the add-PIN-code call with Flutter. A failure is recorded in Crashlytics and answered
 * with SUITE_PIN_FAILED plus the error's name and description; success is answered with the
 * deviceId given at construction.
 */
package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.base.AlfredCallback
import com.elrifen.library.model.AlfredError
import com.elrifen.library.model.AlfredLock
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.flutter.plugin.common.MethodChannel

internal class AddPinCodeCallback(
    private val result: MethodChannel.Result,
    private val deviceId: String,
    private val manager: AlfredManager
) : AlfredCallback<AlfredLock, AlfredError> {

    override fun onFail(alfredError: AlfredError?) {
        Log.d("AlfredManager", "addPinCode onFail $alfredError ")
        manager.sendCrashlyticsRecord(message = "SUITE_PIN_FAILED", error = alfredError)
        result.error("SUITE_PIN_FAILED", alfredError?.name, alfredError?.toDescription())
    }

    override fun onSucc(alfredLock: AlfredLock?) {
        Log.d("AlfredManager", "addPinCode onSucc $alfredLock ")
        FirebaseCrashlytics.getInstance()
            .log("addPinCode onSucc $alfredLock ")
        // The reply is the device id passed in, not data from the returned lock, which is only
        // logged.
        result.success(deviceId)
    }
}
