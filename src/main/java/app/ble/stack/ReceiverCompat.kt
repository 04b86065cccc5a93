/*
 * Gives callers one entry point for registering a broadcast receiver, whatever the platform
 * version.
 */
package app.ble.stack

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

object ReceiverCompat {
    fun registerReceiver(context: Context, receiver: BroadcastReceiver?, filter: IntentFilter?) =
        context.registerReceiverCompat(receiver, filter)
}

/**
 * Registers a receiver; on API 33 and above the flag RECEIVER_NOT_EXPORTED (0x4) is passed.
 */
fun Context.registerReceiverCompat(receiver: BroadcastReceiver?, filter: IntentFilter?): Intent? {
    // From API 33 the three-argument overload with a flag is used, and earlier versions use the
    // two-argument call, which has no flag.
    return if (Build.VERSION.SDK_INT >= 33) {
        registerReceiver(receiver, filter, 0x4)
    } else {
        registerReceiver(receiver, filter)
    }
}
