/*
 * Checks the outcome of the retried registration. Success, or a failure whose message is
 * PAIRED_BY_OTHERS, goes on to accessAndConfigureLock with the true flag. Any other error is
 * returned to Flutter unchanged.
 */
package com.example.flutterapp.alfred

import com.elrifen.library.model.AlfredBleDevice
import com.elrifen.library.model.AlfredError
import com.example.flutterapp.alfred.model.AlfredErrorDetails
import io.flutter.plugin.common.MethodChannel

class AlfredManagerRegisterLockRetryCallback(
    private val result: MethodChannel.Result,
    private val manager: AlfredManager,
    private val device: AlfredBleDevice,
    private val rootPin: String,
    private val managerPin: String,
    private val language: String?,
    private val masterPinIndex: Int,
    private val volume: Int?
) : (AlfredErrorDetails?) -> Unit {

    override fun invoke(details: AlfredErrorDetails?) {
        // The check compares strings with the enum name. For example, a message of
        // PAIRED_BY_OTHERS continues like a success, while ILLEGAL_DEVICE, or a null message,
        // returns the error.
        if (details != null && details.message != AlfredError.PAIRED_BY_OTHERS.name) {
            result.error(details.code, details.message, details.details)
        } else {
            manager.accessAndConfigureLock(
                device,
                rootPin,
                managerPin,
                true,
                language,
                masterPinIndex,
                volume,
                result
            )
        }
    }
}
