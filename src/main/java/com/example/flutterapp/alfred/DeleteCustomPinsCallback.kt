package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.model.AlfredError
import com.elrifen.library.model.AlfredLockCode
import com.google.firebase.crashlytics.FirebaseCrashlytics

const val TAG = "AlfredManager"
class DeleteCustomPinsCallback(
    private val code: AlfredLockCode,
    private val manager: AlfredManager,
    private val codes: List<AlfredLockCode>,
    private val onFinish: () -> Unit
) : (AlfredError?) -> Unit {

    override fun invoke(error: AlfredError?) {
        Log.d(TAG, "${code.codeIndex}Deleted")
        FirebaseCrashlytics.getInstance().log("${code.codeIndex}Deleted")
        // The error is not checked, so index 3 continues at 4 whether or not this deletion failed.
        manager.deleteCustomPins(codes, code.codeIndex + 1, onFinish)
    }
}
