/*
 * Second step of the operate-lock chain. When the lock access reports an error, it goes straight
 * back to Flutter. On success the lock config is fetched and handed to
 * AlfredManagerOperateLockGetConfigCallback, which chooses lock or unlock.
 */
package com.example.flutterapp.alfred

import com.example.flutterapp.alfred.model.AlfredErrorDetails
import io.flutter.plugin.common.MethodChannel

class AlfredManagerOperateLockAccessCallback(
    private val result: MethodChannel.Result,
    private val manager: AlfredManager
) : (AlfredErrorDetails?) -> Unit {

    override fun invoke(details: AlfredErrorDetails?) {
        if (details != null) {
            result.error(details.code, details.message, details.details)
        } else {
            manager.alfredLockManager?.getConfig(
                AlfredManagerOperateLockGetConfigCallback(manager, result),
                true
            )
        }
    }
}
