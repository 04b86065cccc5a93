/*
 * Drives a flow with one device over the BLE service. start marks the shared status as running,
 * stores the key and the caller's callback, and lets the subclass configure and prepare the flow.
 * It then connects to the device address and registers a receiver whose intents go to the
 * subclass's handleIntent. Results reach the caller only through internalCallback. Both
 * finishExecution and cancel unregister the receiver, drop the key and return the phase to IDLE.
 */
package app.ble.stack

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import justin.exception.JustinException
import justin.result.HexDataException
import justin.logging.LoggerFactory
import justin.request.KeyRequest

abstract class MasterDeviceManager(
    val context: Context,
    val bleService: JustinBleService,
    private var device: DeviceInfo
) : DeviceManager {
    private val log = LoggerFactory.getLogger(MasterDeviceManager::class.java)

    var processListener: StateMachine<FlowState>? = null
    var activeProcess: AbstractProcess? = null
    val flowState = FlowState()
    protected var key: HexDataException? = null
    val processStatus = JustinProcessStatus()
    private var callback: ProcessCallback? = null
    /**
     * onSuccess and onError forward only while the status is running and clear it first, so once
     * one outcome is delivered later ones are dropped until start runs again; key requests leave
     * the status as it is and yield null when not running or when no callback is set.
     */
    val internalCallback: ProcessCallback = object : ProcessCallback {
        override fun onSuccess(opResultReportData: AuditRecord) {
            if (processStatus.isRunning()) {
                processStatus.setRunning(false)
                this@MasterDeviceManager.callback?.onSuccess(opResultReportData)
            }
        }

        override fun onError(ex: JustinException, a_: HexDataException?) {
            if (processStatus.isRunning()) {
                processStatus.setRunning(false)
                this@MasterDeviceManager.callback?.onError(ex, a_)
            }
        }

        override fun onKeyRequest(digitalKeyRetrieveParams: KeyRequest): HexDataException? {
            return if (processStatus.isRunning()) {
                this@MasterDeviceManager.callback?.onKeyRequest(digitalKeyRetrieveParams)
            } else null
        }
    }
    private var receiver: BroadcastReceiver? = null

    override fun cancel() {
        log.debug("Canceling MasterDeviceManager processes...")
        processStatus.setRunning(false)
        processStatus.setCompleted(false)
        unregisterReceiver()
        callback = null
        key = null
        disconnectGatt()
        flowState.setPhase(FlowPhase.IDLE)
        if (activeProcess != null) {
            activeProcess!!.cancel()
        }
        log.debug("MasterDeviceManager processes cancelled")
    }

    override fun setDevice(justinBluetoothDevice: DeviceInfo) {
        device = justinBluetoothDevice
    }

    override fun start(justinKey: HexDataException?, mode: Int, callback: ProcessCallback) {
        processStatus.setRunning(true)
        processStatus.setCompleted(false)
        key = justinKey
        this.callback = callback
        activeProcess = null
        log.debug("Starting flow version ")
        configureFlow()
        prepareFlow()
        flowState.reset()
        flowState.setPhase(FlowPhase.IDLE)
        processListener?.update(true, flowState)
        // This fails only when no connection can be made (empty address or connect returns false)
        // and the flow also rejects a disconnect event; the caller then gets error 400 and no
        // receiver is registered.
        if ((device.getAddress().isEmpty() || !bleService.connect(device.getAddress())) && !flowState.handleEvent(
                BleEvent.disconnect
            )
        ) {
            finishExecution(JustinException(400))
            return
        }
        // Any earlier receiver is removed before the field is replaced, so at most one is
        // registered at a time.
        unregisterReceiver()
        receiver = object : BroadcastReceiver() {
            public override fun onReceive(context: Context, intent: Intent) {
                handleIntent(intent)
            }
        }
        ReceiverCompat.registerReceiver(
            context, receiver!!, VersionHandlerFactory.instance.createGattIntentFilter()
        )
    }

    fun finishExecution(
        justinException: JustinException,
        forceDisconnect: Boolean = true,
        key: HexDataException? = null
    ) {
        log.debug("Finishing execution with $justinException and force $forceDisconnect")
        // The key field is cleared, while the key parameter (null by default) is only passed on to
        // the error callback.
        this.key = null
        unregisterReceiver()
        flowState.setPhase(FlowPhase.IDLE)
        if (forceDisconnect) {
            disconnectGatt()
        }
        internalCallback.onError(justinException, key)
    }


    private fun disconnectGatt() {
        log.debug("tryDisconnectGattIfConnected")
        try {
            bleService.disconnect()
            bleService.close()
        } catch (ex: Exception) {
        }
    }

    fun unregisterReceiver(): Boolean {
        return try {
            context.unregisterReceiver(receiver)
            true
        } catch (e: Exception) {
            false
        }
    }

    protected abstract fun configureFlow()

    protected abstract fun handleIntent(intent: Intent)

    protected abstract fun prepareFlow()

}
