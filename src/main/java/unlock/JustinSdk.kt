/*
 * Wraps a BLE unlock controller in a process-wide singleton. init creates the controller from the
 * application context. unlock hands the controller a key callback that returns the given hex key,
 * and stop stops the running unlock. Controller outcomes come back through a Callbacks adapter
 * that turns device-found, success and error into the app's UnlockCallback calls, with each error
 * reduced to its code as text and its message.
 */
package unlock

import android.content.Context
import app.ble.stack.BleUnlockController
import justin.callback.DeviceFoundCallbacks
import justin.callback.KeyCallback
import justin.callback.OpResultCallbacks
import justin.callback.UnlockCallbacks
import justin.exception.JustinException
import justin.result.HexDataException
import justin.result.JustinResult

/**
 * The BLE unlock SDK: init once, then unlock with a digital key (hex) or stop the running unlock.
 */
class JustinSdk private constructor() {
    private var controller: Controller? = null
    private var appContext: Context? = null
    private var initError: JustinException? = null

    /**
     * Creates the controller once per application; a missing Bluetooth permission is kept and
     * reported on unlock.
     */
    fun init(context: Context) {
        // A repeated init with the same application context keeps the existing controller; another
        // context rebuilds it.
        if (controller != null && appContext === context.applicationContext) return
        try {
            appContext = context.applicationContext
            // Cleared first so that if the constructor throws, unlock finds no controller and
            // reports initError.
            controller = null
            controller = Controller(context.applicationContext)
            initError = null
        } catch (e: JustinException) {
            initError = e
        }
    }

    fun unlock(hashKey: String, callback: UnlockCallback) {
        val c = controller
        if (c == null) {
            // With no controller, the stored init failure is reported, or code 400 when init never
            // ran.
            callback.onFailure(errorOf(initError ?: JustinException(400)))
            return
        }
        c.unlock(hashKey, Callbacks(callback))
    }

    fun stop() {
        controller?.stop()
    }

    private class Controller(context: Context) : BleUnlockController(context) {
        fun unlock(hashKey: String, callbacks: Callbacks) =
            startUnlocking(KeyCallback { HexDataException(hashKey) }, callbacks, unlockingParams)

        fun stop() = stopUnlocking()
    }

    private class Callbacks(private val callback: UnlockCallback) : UnlockCallbacks, OpResultCallbacks, DeviceFoundCallbacks {
        override fun onDeviceFound() = callback.onShowLoading()
        override fun onSuccess(result: JustinResult) = callback.onSuccess(UnlockResult(result.opResult, result.auditTrailEvents))
        override fun onError(exception: JustinException) = callback.onFailure(errorOf(exception))
    }

    companion object {
        private val instance = JustinSdk()

        @JvmStatic
        fun getInstance() = instance

        private fun errorOf(e: JustinException) = UnlockError(e.code.toString(), e.message)
    }
}
