/*
 * Last step of the operate-lock chain: it takes the outcome of setOperation and answers the
 * Flutter MethodChannel call, with true on success or an OPERATE_LOCK_FAILED error that carries
 * the SDK error's name and description.
 */
package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.base.AlfredCallback
import com.elrifen.library.model.AlfredError
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.flutter.plugin.common.MethodChannel

class AlfredManagerOperateLockSetCallback(
    private val result: MethodChannel.Result,
    private val manager: AlfredManager
) : AlfredCallback<Void, AlfredError> {
    override fun onFail(e: AlfredError?) {
        // The failure is recorded through the manager before the error reply is sent.
        manager.sendCrashlyticsRecord(exceptionType = "OPERATE_LOCK_FAILED", error = e)
        result.error("OPERATE_LOCK_FAILED", e?.name, e?.toDescription())
    }

    override fun onSucc(v: Void?) {
        Log.d("AlfredManager", "operateLock setOperation onSucc $v ")
        FirebaseCrashlytics.getInstance().log("operateLock setOperation onSucc $v ")
        result.success(true)
    }
}
