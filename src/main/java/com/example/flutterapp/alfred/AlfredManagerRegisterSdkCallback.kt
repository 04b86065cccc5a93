/*
 * Adapts the Alfred SDK's register callback into one Kotlin function that receives null on success
 * or an AlfredErrorDetails on failure, so the caller can chain its next step.
 */
package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.AlfredLibrary
import com.elrifen.library.model.AlfredError
import com.example.flutterapp.alfred.model.AlfredErrorDetails
import com.google.firebase.crashlytics.FirebaseCrashlytics

class AlfredManagerRegisterSdkCallback(
    private val callback: (AlfredErrorDetails?) -> Unit,
    private val manager: AlfredManager
) : AlfredLibrary.ICallback {

    override fun onFailed(e: AlfredError?, s: String?) {
        Log.d("AlfredManager", "registerSDK onFailed " + e)
        FirebaseCrashlytics.getInstance().log("registerSDK onFailed " + e)
        // On failure the error is recorded through the manager as REGISTER_SDK_FAILED and passed
        // on with the error's enum name as message and the SDK string as details.
        manager.sendCrashlyticsRecord("REGISTER_SDK_FAILED", error = e, extra =s)
        callback(AlfredErrorDetails("REGISTER_SDK_FAILED", e?.name, s))
    }

    override fun onSuccess() {
        Log.d("AlfredManager", "registerSDK onSuccess ")
        FirebaseCrashlytics.getInstance().log("registerSDK onSuccess ")
        callback(null)
    }
}
