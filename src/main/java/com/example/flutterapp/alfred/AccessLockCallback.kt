/*
 * After a successful earlier step, builds a lock manager for deviceId with connect and notify
 * handlers, stores it on the manager and starts access. Errors are forwarded to the callback
 * unchanged.
 */
package com.example.flutterapp.alfred

import com.elrifen.library.AlfredDeviceManager
import com.example.flutterapp.alfred.model.AlfredErrorDetails

internal class AccessLockCallback(
    private val callback: (AlfredErrorDetails?) -> Unit,
    private val manager: AlfredManager,
    private val deviceId: String,
) :
    (AlfredErrorDetails?) -> Unit {

    override fun invoke(error: AlfredErrorDetails?) {
        if (error != null) {
            callback.invoke(error)
            return
        }

        manager.alfredLockManager = AlfredDeviceManager.buildLock(
            deviceId,
            AccessLockConnectCallback(manager, deviceId, callback),
            AccessLockNotifyCallback()
        )
        // Reads the property just assigned, so access() runs on the lock that was built here.
        manager.alfredLockManager?.access()
    }
}
