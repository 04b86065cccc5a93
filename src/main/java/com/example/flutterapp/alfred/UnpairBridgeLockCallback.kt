/*
 * Gives the last reply of the bridge unpair flow. A failure sends a Crashlytics record and replies
 * UNPAIR_BRIDGE_LOCK_FAILED, and a success replies null without reading the returned bridge.
 */
package com.example.flutterapp.alfred

import com.elrifen.library.INetCallback
import com.elrifen.library.model.AlfredBridge
import com.example.flutterapp.alfred.model.AlfredErrorCode
import io.flutter.plugin.common.MethodChannel

internal class UnpairBridgeLockCallback(
    private val result: MethodChannel.Result,
    private val manager: AlfredManager
) : INetCallback<AlfredBridge> {

    override fun onError(errorCode: Int, errorString: String) {
        manager.sendCrashlyticsRecord(
            AlfredErrorCode.UNPAIR_BRIDGE_LOCK_FAILED,
            details = "errorCode: $errorCode - errorString: $errorString"
        )

        // The integer code fills the message slot as text, so a code of 5 arrives as "5".
        result.error(AlfredErrorCode.UNPAIR_BRIDGE_LOCK_FAILED, errorCode.toString(), errorString)
    }

    override fun onSuccess(alfredBridge: AlfredBridge?) {
        result.success(null)
    }
}
