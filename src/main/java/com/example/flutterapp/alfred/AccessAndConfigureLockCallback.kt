/*
 * Starts the lock-configuration chain once access to the lock has finished. An access error goes
 * straight back to Flutter. Otherwise a suite-pin step is built, then run either directly or after
 * the root PIN has been changed.
 */
package com.example.flutterapp.alfred

import com.example.flutterapp.alfred.model.AlfredErrorDetails
import io.flutter.plugin.common.MethodChannel

internal class AccessAndConfigureLockCallback(
    private val result: MethodChannel.Result,
    private val skipRootPin: Boolean,
    private val manager: AlfredManager,
    private val rootPin: String,
    private val masterPinIndex: Int,
    private val suitePin: String,
    private val volume: Int?,
    private val language: String?
) : (AlfredErrorDetails?) -> Unit {

    override fun invoke(error: AlfredErrorDetails?) {
        // An access error ends the chain here, passing its code, message and details unchanged as
        // the Flutter error reply.
        if (error != null) {
            result.error(error.code, error.message, error.details)
            return
        }

        val callback = DeleteAndAddSuitePinCallback(
            manager,
            masterPinIndex,
            suitePin,
            result,
            volume,
            language
        )

        // When skipRootPin is true the root PIN is left untouched and the suite-pin step starts at
        // once; its Boolean result is discarded.
        if (skipRootPin) {
            callback.invoke()
        } else {
            manager.changeRootPin(
                rootPin,
                AccessAndConfigureRootPinCallback(
                    result,
                    callback
                )
            )
        }
    }
}
