/*
 * First step of the operate-lock chain, run when the preceding step reports back. An error is
 * returned to Flutter as it stands. Otherwise the manager accesses the lock for deviceId and
 * passes the same result on to AlfredManagerOperateLockAccessCallback.
 */
package com.example.flutterapp.alfred

import com.example.flutterapp.alfred.model.AlfredErrorDetails
import io.flutter.plugin.common.MethodChannel

class AlfredManagerOperateLockCallback(
    private val result: MethodChannel.Result,
    private val manager: AlfredManager,
    private val deviceId: String,
) : (AlfredErrorDetails?) -> Unit {

    override fun invoke(details: AlfredErrorDetails?) {
        if (details != null) {
            result.error(details.code, details.message, details.details)
        } else {
            manager.accessLock(
                deviceId,
                AlfredManagerOperateLockAccessCallback(result, manager)
            );
        }
    }
}
