/*
 * Runs the suite-pin step of lock configuration. After a 5000 ms delay on the main thread it asks
 * the manager to clear custom PINs and set the master PIN, then continues with PinDeletedCallback.
 */
package com.example.flutterapp.alfred

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.flutter.plugin.common.MethodChannel

internal class DeleteAndAddSuitePinCallback(
    private val manager: AlfredManager,
    private val masterPinIndex: Int,
    private val suitePin: String,
    private val result: MethodChannel.Result,
    private val volume: Int?,
    private val language: String?
) : () -> Boolean {

    override fun invoke(): Boolean {
        Log.d("AlfredManager", "deleteAndAddSuitePinCallback")
        FirebaseCrashlytics.getInstance().log("deleteAndAddSuitePinCallback")
        // Returns the result of postDelayed, which is true when the task was queued; the callers
        // shown ignore it. The work runs on the main looper whichever thread invoked this.
        return Handler(Looper.getMainLooper()).postDelayed({
            manager.deleteCustomPinsAndSetMaster(
                masterPinIndex,
                suitePin,
                PinDeletedCallback(result, manager, volume, language)
            )
        }, 5000)
    }
}
