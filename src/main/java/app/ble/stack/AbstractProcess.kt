/*
 * Base for a cancellable process run against the BLE service. It holds a key that subclasses set
 * through setKey, a broadcast receiver and an active flag; cancelling marks the shared status as
 * neither running nor completed.
 */
package app.ble.stack

import android.content.BroadcastReceiver
import android.content.Context
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import justin.result.HexDataException

abstract class AbstractProcess(
    protected val context: Context,
    protected val bleService: JustinBleService,
    protected val processStatus: JustinProcessStatus
) : Cancellable {
    @JvmField
    protected var key: HexDataException? = null
    protected var receiver: BroadcastReceiver? = null
    var isActive = true
        protected set

    abstract fun setKey(key: HexDataException)

    fun hasKey() = key != null

    /**
     * Unregistering a receiver that is not registered throws, so any failure is reported as false.
     */
    protected fun unregisterReceiver(): Boolean {
        return try {
            context.unregisterReceiver(receiver)
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun cancel() {
        processStatus.setRunning(false)
        processStatus.setCompleted(false)
        unregisterReceiver()
    }
}
