/*
 * Sits between the root-PIN change and the suite-pin step: a failure is answered with
 * ROOT_PIN_FAILED plus the error's name and description, and success runs the step.
 */
package com.example.flutterapp.alfred

import com.elrifen.library.model.AlfredError
import io.flutter.plugin.common.MethodChannel

internal class AccessAndConfigureRootPinCallback(
    private val result: MethodChannel.Result,
    private val deleteAndAddSuitePinCallback: () -> Boolean,
) : (AlfredError?) -> Unit {

    override fun invoke(error: AlfredError?) {
        if (error != null) {
            result.error(
                "ROOT_PIN_FAILED",
                error.name,
                error.toDescription()
            )
            return
        }

        deleteAndAddSuitePinCallback.invoke()
    }
}
