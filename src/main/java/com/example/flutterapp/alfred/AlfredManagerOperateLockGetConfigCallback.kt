/*
 * Receives the lock config read during the operate-lock chain and turns it into a toggle. A read
 * failure ends the call with an error. Success picks the opposite of the current state and asks
 * the lock manager to apply it, with AlfredManagerOperateLockSetCallback handling the reply.
 */
package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.model.AlfredError
import com.elrifen.library.base.AlfredCallback
import com.elrifen.library.model.AlfredLock
import com.elrifen.library.model.AlfredLockInfo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.flutter.plugin.common.MethodChannel

class AlfredManagerOperateLockGetConfigCallback(
    private val manager: AlfredManager,
    private val result: MethodChannel.Result
) : AlfredCallback<AlfredLockInfo, AlfredError> {

    override fun onFail(e: AlfredError?) {
        Log.d("AlfredManager", "operateLock getConfig $e ")
        manager.sendCrashlyticsRecord(exceptionType = "LOCK_GET_CONFIG_FAILED", error = e)
        // The failure is reported under the fixed code LOCK_GET_CONFIG_FAILED, with the SDK
        // error's name as message and its description as details.
        result.error("LOCK_GET_CONFIG_FAILED", e?.name, e?.toDescription())
    }

    override fun onSucc(info: AlfredLockInfo?) {
        Log.d("AlfredManager", "operateLock getConfig $info ")
        FirebaseCrashlytics.getInstance().log("operateLock getConfig $info ")

        // Only a LOCKED status yields UNLOCK; any other status, or a null info, keeps the default
        // LOCK. For example, status LOCKED gives UNLOCK, and a missing info gives LOCK.
        var operation: AlfredLock.Operation = AlfredLock.Operation.LOCK
        if (info?.status == AlfredLockInfo.Status.LOCKED) operation =
            AlfredLock.Operation.UNLOCK

        manager.alfredLockManager?.setOperation(
            AlfredManagerOperateLockSetCallback(result, manager),
            operation
        )
    }
}
