/*
 * Handles the outcome of pairing a lock as a bridge subdevice. A failure is recorded and returned
 * as PAIR_BRIDGE_LOCK_FAILED, with the numeric code as message. A success disconnects the manager
 * and answers Flutter with null after a 5000 ms delay on the main thread.
 */
package com.example.flutterapp.alfred

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.elrifen.library.INetCallback
import com.elrifen.library.model.AlfredBridge
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.flutter.plugin.common.MethodChannel

class AlfredManagerPairSubdeviceCallback(private val manager: AlfredManager, private val result: MethodChannel.Result): INetCallback<AlfredBridge?> {
    override fun onError(i: Int, errorString: String) {
        manager.sendCrashlyticsRecord(
            "PAIR_BRIDGE_LOCK_FAILED",
            extra = "errorCode: $i - errorString: $errorString"
        )
        result.error("PAIR_BRIDGE_LOCK_FAILED", i.toString(), errorString)
    }

    override fun onSuccess(bridge: AlfredBridge?) {
        Log.d("AlfredManager", "pairLockToBridge - onSuccess - pairSubdevice")
        FirebaseCrashlytics.getInstance().log("pairLockToBridge - onSuccess - pairSubdevice")

        // The disconnect happens at once; only the success reply waits for the delay.
        manager.disconnect()

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            result.success(null)
        }, 5000)
    }
}
