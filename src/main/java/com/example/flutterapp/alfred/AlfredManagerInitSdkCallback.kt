/*
 * Adapts the Alfred SDK's init callback into one Kotlin function that receives null on success or
 * an AlfredErrorDetails on failure, so the caller can chain its next step.
 */
package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.AlfredLibrary
import com.elrifen.library.model.AlfredError
import com.example.flutterapp.alfred.model.AlfredErrorDetails
import com.google.firebase.crashlytics.FirebaseCrashlytics

class AlfredManagerInitSdkCallback(
    private val callback: (AlfredErrorDetails?) -> Unit,
    private val manager: AlfredManager
) : AlfredLibrary.ICallback {

    override fun onFailed(e: AlfredError?, s: String?) {
        Log.d("AlfredManager", "initSDK onFailed " + e)
        FirebaseCrashlytics.getInstance().log("initSDK onFailed " + e)
        // On failure the error is logged, recorded through the manager as INIT_SDK_FAILED, then
        // passed on with the error's enum name as message and the SDK string as details; a null
        // error gives a null message.
        manager.sendCrashlyticsRecord("INIT_SDK_FAILED", error = e, extra =s)
        callback(AlfredErrorDetails("INIT_SDK_FAILED", e?.name, s))
    }

    override fun onSuccess() {
        Log.d("AlfredManager", "initSDK onSuccess")
        FirebaseCrashlytics.getInstance().log("initSDK onSuccess")
        callback(null)
    }
}
