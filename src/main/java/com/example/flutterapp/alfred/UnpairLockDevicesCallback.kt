/*
 * Continues the unpair flow after the device query. The queried devices are not read: success only
 * serves as the signal to build a bridge for bridgeId and unpair lockId as a door lock, with
 * UnpairBridgeLockCallback sending the final reply. A failed query and an exception thrown while
 * starting the unpair both send a Crashlytics record and reply UNPAIR_BRIDGE_LOCK_FAILED.
 */
package com.example.flutterapp.alfred

import com.elrifen.library.AlfredDeviceManager
import com.elrifen.library.INetCallback
import com.elrifen.library.model.AlfredDevices
import com.elrifen.library.model.DeviceType
import com.example.flutterapp.alfred.model.AlfredErrorCode
import io.flutter.plugin.common.MethodChannel

internal class UnpairLockDevicesCallback(
    private val bridgeId: String,
    private val lockId: String,
    private val manager: AlfredManager,
    private val result: MethodChannel.Result
) : INetCallback<AlfredDevices> {

    override fun onError(errorCode: Int, errorString: String?) {
        manager.sendCrashlyticsRecord(
            AlfredErrorCode.UNPAIR_BRIDGE_LOCK_FAILED,
            details = "errorCode: $errorCode - errorString: $errorString"
        )
        result.error(AlfredErrorCode.UNPAIR_BRIDGE_LOCK_FAILED, errorCode.toString(), errorString)
    }

    override fun onSuccess(alfredDevices: AlfredDevices?) {
        // The try catches only exceptions thrown while building the bridge or starting the unpair;
        // failures reported later reach UnpairBridgeLockCallback.onError instead.
        try {
            AlfredDeviceManager
                .buildBridge(bridgeId)
                .unpairSubdevice(
                    UnpairBridgeLockCallback(result, manager),
                    lockId,
                    DeviceType.DOOR_LOCK
                )
        } catch (error: Exception) {
            manager.sendCrashlyticsRecord(
                AlfredErrorCode.UNPAIR_BRIDGE_LOCK_FAILED,
                details = error
            )
            // Here the error constant also fills the message slot, and the exception's localized
            // message becomes the details.
            result.error(AlfredErrorCode.UNPAIR_BRIDGE_LOCK_FAILED, AlfredErrorCode.UNPAIR_BRIDGE_LOCK_FAILED, error.localizedMessage)
        }
    }
}
