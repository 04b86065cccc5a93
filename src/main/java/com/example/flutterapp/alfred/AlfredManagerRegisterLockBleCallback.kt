/*
 * Second step of lock registration, run after the first buildAndRegisterLock attempt that uses the
 * fixed pin. On success it goes straight to accessAndConfigureLock with rootPin and a false flag.
 * On failure it waits 5000 ms and registers again with rootPin, handing the outcome to
 * AlfredManagerRegisterLockRetryCallback, which then configures the lock with a true flag.
 */
package com.example.flutterapp.alfred

import android.os.Handler
import android.os.Looper
import com.elrifen.library.model.AlfredBleDevice
import com.example.flutterapp.alfred.model.AlfredErrorDetails
import io.flutter.plugin.common.MethodChannel

class AlfredManagerRegisterLockBleCallback(
    private val manager: AlfredManager,
    private val device: AlfredBleDevice,
    private val rootPin: String,
    private val managerPin: String,
    private val language: String?,
    private val masterPinIndex: Int,
    private val volume: Int?,
    private val result: MethodChannel.Result
) : (AlfredErrorDetails?) -> Unit {

    override fun invoke(details: AlfredErrorDetails?) {
        if (details != null) {
            // The error details are not used: any failure, whatever its code, starts the delayed
            // second registration instead of an error reply.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                manager.buildAndRegisterLock(
                    manager.context,
                    device,
                    rootPin,
                    AlfredManagerRegisterLockRetryCallback(
                        result,
                        manager,
                        device,
                        rootPin,
                        managerPin,
                        language,
                        masterPinIndex,
                        volume
                    )
                )
            }, 5000)
        } else {
            // This path and the retry path differ only in the fourth argument, false here and true
            // after a retry; every other value is passed on unchanged.
            manager.accessAndConfigureLock(
                device,
                rootPin,
                managerPin,
                false,
                language,
                masterPinIndex,
                volume,
                result
            )
        }
    }
}
