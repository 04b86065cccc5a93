package app.ble.stack

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import justin.callback.DeviceFoundCallbacks
import justin.callback.KeyCallback
import justin.callback.OpResultCallbacks
import justin.callback.UnlockCallbacks
import app.ble.stack.BleException
import justin.logging.LoggerFactory
import app.ble.stack.KeyRetrieveParams
import app.ble.stack.TechnologyVersion
import justin.params.UnlockingMode
import justin.params.UnlockingParams
import justin.result.HexDataException

/**
 * Controller for the BLE unlocking. Binds to a [JustinBleService], scans for devices
 * and checks the Bluetooth permissions.
 *
 * It receives an instance of [Context] and binds to a [JustinBleService] to use its
 * exposed units.
 *
 * @property unlockingParams The configuration to use for the unlocking process.
 *
 * Only one unlocking process at the time can be maintained: starting a new one while
 * another is running reports an error.
 */
open class BleUnlockController protected constructor(
    private val context: Context
) {

    // Number of times in which the controller will retry the connection to the last device
    // found, when a retryable failure has been reported.
    private val maxRetries: Int = 3

    private val connectAttempts: Int = 3

    private val timeoutMillis: Int = 10000

    private val logger = LoggerFactory.getLogger(BleUnlockController::class.java)

    private var scanner: BluetoothSessionManager? = null
    private var connection: DeviceManager? = null

    private var retries: Int = 0
    private val preconditions: PermissionChecker = PermissionChecker(context)

    private var service: JustinBleService? = null
    private var handler: Handler? = null
    private var callbacks: UnlockCallbacks? = null

    // The keyCallback from where to retrieve the digital key to use.
    private var keyCallback: KeyCallback? = null
    private var binding: Boolean = false

    // BLE Unlocking parameters: unlocking mode and technology version.
    protected val unlockingParams: UnlockingParams = UnlockingParams.Builder().mode(UnlockingMode.STANDARD_MODE)
            .version(TechnologyVersion.V1).build()

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            this@BleUnlockController.service = (service as JustinBleService.LocalBinder).getService()
            val connectedService = this@BleUnlockController.service
            if (connectedService != null && !connectedService.initialize()) {
                this@BleUnlockController.logger.error("Unable to initialize Bluetooth")
            }

            this@BleUnlockController.binding = false
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            this@BleUnlockController.service = null
            this@BleUnlockController.binding = false
        }
    }

    init {
        bindToService()

        // Throwing here makes construction fail when Bluetooth permission is missing, even though
        // binding has already been requested.
        val exception = preconditions.checkBluetoothPermission()
        if (exception != null) throw exception
    }

    private fun startScanning(params: UnlockingParams) {
        logger.debug("====== STARTING Bluetooth Low Energy SCANNING ======")

        scanner = BluetoothSessionManager(context).also { newScanner ->
            newScanner.start(
                params.version, timeoutMillis, object : BluetoothSessionManager.SessionCallback {
                    override fun onSuccess(device: DeviceInfo?) {
                        if (device != null) {
                            logger.debug(
                                String.format(
                                    "Success called with device: %s - Address: %s - Path Loss: %s",
                                    device.getName(), device.getAddress(), device.getRssi()
                                )
                            )

                            onPreDeviceFound()
                            connectDevice(context, device, null, params)
                        } else {
                            logger.debug("Timeout reached with no devices found")
                            reportError(BleException(410))
                        }
                    }

                    override fun onError(justinException: BleException) {
                        reportError(justinException)
                    }
                })
        }
    }

    private val isBleAvailable: Boolean get() = BackendStateHolder.isActive(Backend.BLE)

    private fun onTimeout() {
        logger.debug("Fired timeout of $timeoutMillis")
        reportError(BleException(410))
    }

    private fun bindToService() {
        synchronized(this) {
            // The flag stops a second bindService while a bind is still pending.
            // onServiceConnected and onServiceDisconnected clear it.
            if (service == null && !binding) {
                binding = true
                val bindIntent = Intent(this.context, JustinBleService::class.java)
                this.context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            }
        }
    }

    private fun setBleRequired(required: Boolean) {
        BackendStateHolder.setActive(Backend.BLE, required)
    }

    private fun onPreDeviceFound() {
        // Scan results that arrive after the session has been cleaned up are ignored.
        if (!isBleAvailable) return

        logger.info("\u04FF Pre device Found: ${UnlockTimer.getElapsedSeconds()} sec")
        handler?.post { deliverDeviceFound() }
    }

    private fun deliverDeviceFound() {
        logger.info("\u04FF Device Found: ${UnlockTimer.getElapsedSeconds()} sec")
        // Only callbacks that also implement DeviceFoundCallbacks hear about the found device.
        val dfc = callbacks as? DeviceFoundCallbacks
        dfc?.onDeviceFound()
    }

    private fun reportError(exception: BleException) {
        logger.error(exception.localizedMessage!!)
        handler?.post { deliverError(exception) }
    }

    private fun deliverError(justinException: BleException) {
        try {
            callbacks?.onError(justinException)
        } finally {
            // Code 401 is what startUnlocking reports when a session is already running. Skipping
            // cleanup for it leaves that session's scan, binding, timeout and connection in place.
            if (justinException.code != 401) {
                // cleanup, called after onError tasks have been completed, if no unlock is running.
                cleanup()
                connection?.cancel() // disconnect if connected
            }
        }
    }

    private fun handleUnlockResult(opResultReportData: AuditTrailData) {
        // A false flag means cleanup already ran for this session, so a late result from the
        // connection is dropped.
        if (!isBleAvailable) return

        // Cleanup runs before the post because cleanup clears every pending handler message.
        // Posting the result first would drop it along with the timeout.
        cleanup()
        handler?.post { deliverResult(opResultReportData) }
    }

    private fun deliverResult(opResultReportData: AuditTrailData) {
        val orcp = callbacks as? OpResultCallbacks
        orcp?.onSuccess(opResultReportData.toAuditTrail())
        // The callbacks are cleared after success, so no later message reaches the client.
        callbacks = null
    }

    private fun cleanup() {
        logger.debug("finishExecutionTasks")
        logger.info("\u04FF Elapsed time: ${UnlockTimer.getElapsedSeconds()} sec")

        service?.disconnect()
        try {
            context.unbindService(serviceConnection)
        } catch (e: Throwable) {
            // Unbinding a service that is not bound throws, ignored.
        }

        setBleRequired(false)
        cancelPendingCallbacks()
        scanner?.cancel()
    }

    /** Ends the running unlock, if any, without a result. */
    protected fun stopUnlocking() {
        cleanup()
        connection?.cancel()
    }

    private fun cancelPendingCallbacks() {
        handler?.removeCallbacksAndMessages(null)
    }

    private fun connectDevice(
        context: Context, device: DeviceInfo, digitalKey: HexDataException?,
        unlockingParams: UnlockingParams
    ) {
        // Retries and scan results can still arrive after cleanup cleared the flag; they must not
        // open a new connection.
        if (!isBleAvailable) {
            logger.debug("Executed executeConnectDevice when Running = false")
            return
        }

        logger.debug("\u04FF Connecting to ${device.getAddress()}...")
        logger.info("\u04FF Scanning finished, connecting...")

        // Binding is asynchronous, so the service can still be null if the scan finishes before
        // onServiceConnected.
        val javaService = service ?: run {
            reportError(BleException(500))
            return
        }

        connection = BleDeviceFactory.getOrCreateBleDevice(context, javaService, device)
                .also { newConnection ->
                    newConnection.start(
                        digitalKey,
                        connectAttempts,
                        UnlockCallback(digitalKey, this, unlockingParams, context, device)
                    )
                }
    }

    /**
     * Starts an unlocking session.
     *
     * @param keyCallback The callback used to report key retrieve.
     * @param callbacks The callbacks notified of the unlocking progress and result.
     * @param unlockingParams Parameters to use in this access point connection.
     */
    protected fun startUnlocking(
        keyCallback: KeyCallback,
        callbacks: UnlockCallbacks,
        unlockingParams: UnlockingParams
    ) {
        bindToService()

        logger.debug("\u04FF Starting access point unlocking...")
        UnlockTimer.start()

        // The flag is still set while another session runs. Only one session is allowed at a time.
        if (isBleAvailable) {
            Handler(context.mainLooper).post { callbacks.onError(BleException(401)) }
            return
        }

        val bindIntent = Intent(this.context, JustinBleService::class.java)
        this.context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)

        this.callbacks = callbacks
        this.keyCallback = keyCallback

        // All callbacks are posted to this main-looper handler, so clients are notified on the
        // main thread.
        val h = Handler(context.mainLooper).also { handler = it }

        synchronized(this) {
            setBleRequired(true)

            val check = preconditions.checkPermissions()
            if (check != null) {
                reportError(check)
                return
            }

            // This runs on the same handler that cleanup clears, so a finished session cancels its
            // own timeout.
            h.postDelayed({ onTimeout() }, timeoutMillis.toLong())
            // onFailure decrements before it checks. With 3, a retryable failure is retried at 2
            // and 1 and reported at 0: one first attempt plus two retries.
            retries = maxRetries
            try {
                startScanning(unlockingParams)
            } catch (e: BleException) {
                reportError(e)
            } catch (e: Exception) {
                reportError(BleException(400))
            }
        }
    }

    class UnlockCallback internal constructor(
        // The digital key to use in retrial. Can be null.
        private val digitalKey: HexDataException?,
        private val controller: BleUnlockController,
        private val params: UnlockingParams,
        private val context: Context,
        private val device: DeviceInfo
    ) : ProcessCallback {
        override fun onSuccess(opResultReportData: AuditTrailData) {
            // The number of retries used so far is maxRetries minus the remaining count.
            controller.logger.debug("Success startUnlocking with numberOfRetries: ${controller.maxRetries - controller.retries}")
            controller.handleUnlockResult(opResultReportData)
        }

        @Suppress("SpellCheckingInspection")
        override fun onError(ex: BleException, retryKey: HexDataException?) {
            controller.logger.debug("Error startUnlocking onFailure numberOfRetries: ${controller.maxRetries - controller.retries}")
            // A null retry key means the failure cannot be retried, so it is reported at once.
            if (retryKey == null) {
                controller.reportError(ex)
                return
            }

            --controller.retries
            // A retry reconnects to the same device without scanning again.
            controller.scanner = null
            if (controller.retries > 0) {
                controller.logger.warn("Retrying connection with previous device...")
                controller.connectDevice(context, device, retryKey, params)
            } else controller.reportError(ex) // no retries left
        }

        @Suppress("SpellCheckingInspection")
        override fun onKeyRequest(digitalKeyRetrieveParams: KeyRetrieveParams): HexDataException? {
            // see if we have a digital Key from the previous call
            if (digitalKey != null) {
                // The key returned with the failure is reused, so keyCallback is not asked a
                // second time.
                controller.logger.debug("Retrying with digital key: ${digitalKey.toHexString()}")
                return digitalKey
            }

            // Retrieve the key to use in this unlock process. If a wrong one has been provided,
            // just report and log the error, not propagating the raised exception.
            val providedKey = try {
                // Any throwable from the client's callback counts as no key and ends in error 402.
                controller.keyCallback?.getDigitalKey(digitalKeyRetrieveParams)
            } catch (e: Throwable) {
                null
            }
            if (providedKey != null && providedKey.isValid) {
                // The session's unlocking mode is applied to the key before it is handed to the
                // connection.
                UnlockingModeApplier.applyUnlockingMode(providedKey, params.mode)
                return providedKey
            }

            controller.logger.error("Provided key is not valid")
            // Returning null after reporting leaves the connection without a key; the error has
            // already been posted.
            controller.reportError(BleException(402))
            return null
        }
    }

}
