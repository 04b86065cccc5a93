package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.base.AlfredCallback
import com.elrifen.library.model.AlfredError
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Reports the volume change to one callback: null on success, the SDK error on failure.
 */
class ChangeVolumeCallback(
    private val callback: (AlfredError?) -> Unit,
    private val manager: AlfredManager
) : AlfredCallback<Void, AlfredError> {
    override fun onSucc(success: Void?) {
        Log.d(TAG, "set voice softly onSucc $success ")
        FirebaseCrashlytics.getInstance().log("set voice softly onSucc $success ")
        callback(null)
    }

    override fun onFail(error: AlfredError?) {
        Log.d(TAG, "set voice softly onFail $error ")
        manager.sendCrashlyticsRecord("CHANGE_VOLUME_FAILED", error = error)
        // The error is recorded before the caller hears of it.
        callback(error)
    }
}
