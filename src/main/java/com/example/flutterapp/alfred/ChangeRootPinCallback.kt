package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.base.AlfredCallback
import com.elrifen.library.model.AlfredError
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Turns the SDK result into one callback: null on success, the SDK error on failure.
 */
class ChangeRootPinCallback(
    private val callback: (AlfredError?) -> Unit,
    private val newRootPin: String,
    private val manager : AlfredManager
) : AlfredCallback<Void, AlfredError> {
    override fun onSucc(success: Void?) {
        Log.d(TAG, "change root pin onSucc $success ")
        FirebaseCrashlytics.getInstance().log("change root pin onSucc $success ")
        callback(null)
    }

    override fun onFail(error: AlfredError?) {
        Log.d(TAG, "change root pin onFail $error")
        // The record carries only the error, not the PIN.
        manager.sendCrashlyticsRecord("ROOT_PIN_FAILED", error = error)
        callback(error)
    }
}
