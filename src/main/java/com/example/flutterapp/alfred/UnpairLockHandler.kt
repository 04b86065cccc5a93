/*
 * Begins lock unpairing as a callback that receives optional error details. A non-null error is
 * forwarded straight to the Flutter result, and otherwise a device query starts whose callback
 * carries bridgeId and lockId on to the unpair step.
 */
package com.example.flutterapp.alfred

import com.elrifen.library.AlfredNetManager
import com.example.flutterapp.alfred.model.AlfredErrorDetails
import io.flutter.plugin.common.MethodChannel

internal class UnpairLockHandler(
    private val result: MethodChannel.Result,
    private val bridgeId: String,
    private val lockId: String,
    private val manager: AlfredManager,
) : (AlfredErrorDetails?) -> Unit {

    override fun invoke(alfredErrorDetails: AlfredErrorDetails?) {
        val details = alfredErrorDetails

        if (details != null) {
            // received an error, pass it on to the caller
            val code = details.code
            val message = details.message
            val error = details.details

            result.error(code, message, error)
        } else {
            // No reply is sent here; UnpairLockDevicesCallback, or the bridge callback it creates,
            // answers the result.
            AlfredNetManager.post().queryDevices(UnpairLockDevicesCallback(bridgeId, lockId, manager, result))
        }
    }
}
