package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.model.AlfredError
import com.elrifen.library.model.AlfredLockCode
import com.google.firebase.crashlytics.FirebaseCrashlytics

const val TAG = "AlfredManager"
class DeleteCustomPinsCallback(
    private val lock: AlfredLockCode,
    private val manager: AlfredManager,
    private val locks: List<AlfredLockCode>,
    private val onFinish: () -> Unit
) : (AlfredError?) -> Unit {

    /**
     * Continues with codeIndex + 1 regardless of the error, e.g. after code 3 the chain resumes at
     * 4; onFinish is handed along unchanged.
     */
    override fun invoke(error: AlfredError?) {
        Log.d(TAG, "${lock.codeIndex}Deleted")
        FirebaseCrashlytics.getInstance().log("${lock.codeIndex}Deleted")
        manager.deleteCustomPins(locks, lock.codeIndex + 1, onFinish)
    }
}
