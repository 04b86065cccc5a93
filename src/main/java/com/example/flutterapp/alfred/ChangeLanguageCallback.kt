package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.base.AlfredCallback
import com.elrifen.library.model.AlfredError
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Folds the SDK result into one callback: null means success, otherwise the SDK error is passed
 * on.
 */
class ChangeLanguageCallback(
    private val callback: (AlfredError?) -> Unit, private val manager: AlfredManager, private val language: String
) :
    AlfredCallback<Void, AlfredError> {
    override fun onSucc(success: Void?) {
        Log.d(TAG, "change language onSucc $success ")
        FirebaseCrashlytics.getInstance().log("change language onSucc $success ")
        callback(null)
    }

    override fun onFail(error: AlfredError?) {
        Log.d(TAG, "change language onFail $error ")
        // The requested language travels with the failure record.
        manager.sendCrashlyticsRecord("CHANGE_LANGUAGE_FAILED", error = error, log = "Language: $language")
        callback(error)
    }
}
