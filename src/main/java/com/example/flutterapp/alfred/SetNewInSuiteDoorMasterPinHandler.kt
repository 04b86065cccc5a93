/*
 * Works as a callback that receives optional error details: a non-null error is passed unchanged
 * to the Flutter result, and otherwise the manager is asked to delete the custom PINs and set the
 * master PIN at masterPinIndex. The call passes the result to
 * AlfredManagerSetNewInSuiteDoorMasterPinCallback for its reply.
 */
package com.example.flutterapp.alfred

import com.example.flutterapp.alfred.model.AlfredErrorDetails
import io.flutter.plugin.common.MethodChannel

internal class SetNewInSuiteDoorMasterPinHandler(
    private val result: MethodChannel.Result,
    private val manager: AlfredManager,
    private val masterPinIndex: Int,
    private val newInSuiteDoorMasterPin: String,
) : (AlfredErrorDetails?) -> Unit {

    override fun invoke(alfredErrorDetails: AlfredErrorDetails?) {
        val details = alfredErrorDetails

        if (details != null) {
            // received an error, pass it on to the caller
            val code = details.code
            val message = details.message
            val error = details.details

            // Replying here skips the manager call, so this path sends the result only one reply.
            result.error(code, message, error)
        } else {
            // no error, proceed
            manager.deleteCustomPinsAndSetMaster(masterPinIndex, newInSuiteDoorMasterPin, AlfredManagerSetNewInSuiteDoorMasterPinCallback(result))
        }
    }
}
