/*
 * Second step of adding a keypad PIN: after access succeeds it asks the connected lock to add
 * pinCode and leaves the Flutter reply to AddPinCodeCallback. An access error is replied directly.
 */
package com.example.flutterapp.alfred

import com.elrifen.library.model.AlfredLock
import com.example.flutterapp.alfred.model.AlfredErrorDetails
import io.flutter.plugin.common.MethodChannel

internal class AddPinCodeDetailsCallback(
    private val result: MethodChannel.Result,
    private val manager: AlfredManager,
    private val pinCode: String,
    private val deviceId: String
) : (AlfredErrorDetails?) -> Unit {

    override fun invoke(error: AlfredErrorDetails?) {
        if (error != null) {
            result.error(error.code, error.message, error.details)
            return
        }

        // The safe call sends the request only when alfredLockManager has been set, as
        // AccessLockCallback does.
        manager.alfredLockManager?.addLockCode(
            AddPinCodeCallback(result, deviceId, manager),
            AlfredLock.CodeType.KEYPAD,
            0,
            pinCode
        )
    }
}
