/*
 * Pairs a lock to a bridge once the preceding step reports back. An error from that step is
 * returned unchanged. On success it waits 5000 ms on the main thread, queries devices over the
 * network and looks the bridge up by bridgeId. It then reports a missing bridge, treats an
 * already-listed lockId as done, or starts pairing through AlfredManagerPairSubdeviceCallback.
 */
package com.example.flutterapp.alfred

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.elrifen.library.AlfredDeviceManager
import com.elrifen.library.AlfredNetManager
import com.elrifen.library.INetCallback
import com.elrifen.library.model.AlfredDevices
import com.elrifen.library.model.AlfredError
import com.elrifen.library.model.DeviceType
import com.example.flutterapp.alfred.model.AlfredErrorDetails
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.flutter.plugin.common.MethodChannel

class AlfredManagerPairLockBridgeCallback(
    private val result: MethodChannel.Result,
    private val bridgeId: String,
    private val lockId: String,
    private val manager: AlfredManager,
) : (AlfredErrorDetails?) -> Unit {

    override fun invoke(details: AlfredErrorDetails?) {
        if (details != null) {
            result.error(details.code, details.message, details.details)
        } else {
            // The query is posted to the main Looper after a fixed 5000 ms, so it runs later on
            // the main thread rather than inside this callback.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                Log.d("AlfredManager", "pairLockToBridge - postDelayed")
                FirebaseCrashlytics.getInstance().log("pairLockToBridge - postDelayed")

                AlfredNetManager.post().queryDevices(object : INetCallback<AlfredDevices?> {
                    override fun onError(i: Int, s: String?) {
                        // A query failure is recorded as PAIR_BRIDGE_LOCK_FAILED, but Flutter
                        // receives QUERY_DEVICES_FAILED with the numeric error code, as a string,
                        // for its message.
                        manager.sendCrashlyticsRecord(
                            "PAIR_BRIDGE_LOCK_FAILED",
                            extra = "errorCode: $i - errorString: $s"
                        )
                        result.error("QUERY_DEVICES_FAILED", i.toString(), s)
                    }

                    override fun onSuccess(devices: AlfredDevices?) {
                        Log.d("AlfredManager", "pairLockToBridge - onSuccess")
                        FirebaseCrashlytics.getInstance().log("pairLockToBridge - onSuccess")

                        // A null device list, a null bridge list or no matching deviceID all give
                        // null here, which leads to the first branch.
                        val bridge = devices?.bridges?.find { it.deviceID == bridgeId }
                        when {
                            bridge == null -> {
                                result.error(
                                    "PAIR_BRIDGE_LOCK_FAILED",
                                    AlfredError.ILLEGAL_DEVICE.toDescription(),
                                    "There is no bridge configured with this id: $bridgeId"
                                )
                            }
                            // If lockId is already among the bridge's subdevices, no pairing is
                            // done: the manager disconnects and Flutter gets success with null,
                            // the same value a fresh pairing returns.
                            bridge.subdevices?.find { it == lockId } != null -> {
                                manager.disconnect()
                                result.success(null)
                            }
                            else -> {
                                // Otherwise a bridge is built for bridgeId and asked to pair
                                // lockId as a DOOR_LOCK, and AlfredManagerPairSubdeviceCallback
                                // answers the result.
                                AlfredDeviceManager.buildBridge(bridgeId).pairSubdevice(
                                    AlfredManagerPairSubdeviceCallback(
                                        manager,
                                        result
                                    ), lockId, DeviceType.DOOR_LOCK
                                )
                            }
                        }
                    }
                })
            }, 5000)
        }
    }
}
