package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.base.AlfredCallback
import com.elrifen.library.model.AlfredError

/**
 * Unlike the other SDK callbacks, success is neither logged nor recorded; only failures reach
 * Crashlytics.
 */
class DeleteSuitePinCallback(
    private val callback: (AlfredError?) -> Unit,
    private val manager: AlfredManager
) : AlfredCallback<Void, AlfredError> {
    override fun onSucc(success: Void?) {
        callback(null)
    }

    override fun onFail(error: AlfredError?) {
        Log.d(TAG, "deleteSuitePin onFail $error ")
        manager.sendCrashlyticsRecord("DELETE_SUITE_PIN_FAILED", error = error)
        callback(error)
    }
}
