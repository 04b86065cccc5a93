/*
 * Ends an in-suite door master pin change by turning the step outcome into the Flutter reply: an
 * error with the details' code, message and details, or success with null.
 */
package com.example.flutterapp.alfred

import com.example.flutterapp.alfred.model.AlfredErrorDetails
import io.flutter.plugin.common.MethodChannel

class AlfredManagerSetNewInSuiteDoorMasterPinCallback(
    private val result: MethodChannel.Result
) : (AlfredErrorDetails?) -> Unit {

    override fun invoke(details: AlfredErrorDetails?) {
        if (details != null) {
            result.error(details.code, details.message, details.details)
        } else {
            result.success(null)
        }
    }
}
