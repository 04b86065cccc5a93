/*
 * Adapts the lock library's add-code result to a plain error-or-null callback for the suite-pin
 * step, recording failures in Crashlytics.
 */
package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.base.AlfredCallback
import com.elrifen.library.model.AlfredError
import com.elrifen.library.model.AlfredLock
import com.google.firebase.crashlytics.FirebaseCrashlytics

internal class AddSuitePinCallback(
    private val callback: (AlfredError?) -> Unit,
    private val manager: AlfredManager
) :
    AlfredCallback<AlfredLock, AlfredError> {

    override fun onFail(alfredError: AlfredError?) {
        Log.d("AlfredManager", "add suite pin onFail $alfredError ")
        manager.sendCrashlyticsRecord("SUITE_PIN_FAILED", error = alfredError)
        // The library error is forwarded as is, so the receiver picks its own reply code.
        callback.invoke(alfredError)
    }

    override fun onSucc(alfredLock: AlfredLock?) {
        Log.d("AlfredManager", "add suite pin onSucc $alfredLock ")
        FirebaseCrashlytics.getInstance()
            .log("add suite pin onSucc $alfredLock ")
        // A success that carries no lock is still reported as a failure, using
        // ACCESS_DATA_EXPIRED; the callback is invoked before this is recorded in Crashlytics.
        if (alfredLock == null) {
            val error = AlfredError.ACCESS_DATA_EXPIRED
            callback.invoke(error)
            manager.sendCrashlyticsRecord(message = error.toDescription())
        } else {
            callback.invoke(null)
        }
    }
}
