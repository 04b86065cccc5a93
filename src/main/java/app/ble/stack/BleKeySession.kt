/*
 * Runs one key-delivery session over Bluetooth Low Energy. setKey stores the key, builds a fresh
 * Stack0100Layer, registers a broadcast receiver and enables indications on the GATT service. Each
 * data broadcast is passed as hex to writeStackData, which feeds the bytes to the stack layer and
 * writes the layer's output to a characteristic of the single GATT service. The session ends
 * through reset, after a disconnect, a stack failure or cancel: reset drops the stack, unregisters
 * the receiver and reports the outcome through handleResponse. statusCode is the shared state: it
 * stays 400 unless a failure sets 412 or 413.
 */
package app.ble.stack

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.saltosystems.justinmobile.sdk.ble.JustinBleService

import app.ble.stack.BleException

import justin.result.HexDataException

import justin.logging.LoggerFactory

import justin.request.ResponseValidator

import java.util.UUID

/**
 * Key process manager
 */
class BleKeySession(context: Context, justinBleService: JustinBleService, processCallback: ProcessCallback, justinProcessStatus: JustinProcessStatus) : AbstractProcess(context, justinBleService, justinProcessStatus), OutputInstance, ApduHandler {

    /**
     * Gets the digital mobile access key
     *
     * @return the digital mobile access key requested
     */
    override fun loadKey(): HexDataException?
        = key
    /**
     * Created fresh in setKey and set back to null in reset; writeStackData treats null as a
     * session that is not running.
     */
    private var stackCoordinator: Stack0100Layer? = null
    private val processCallback: ProcessCallback
    private val logger = LoggerFactory.getLogger(BleKeySession::class.java)
    /**
     * 400 means no stack failure so far. setKey restores it, writeStackData sets 412 or 413, and
     * handleResponse reads it to choose between an error and the audit trail.
     */
    private var statusCode = 400

    /**
     * Called for each data broadcast. The payload goes from hex to bytes, through the stack layer,
     * and out to a characteristic; any failure ends the session through reset with a status code.
     */
    private fun writeStackData(response: String) {
        try {
            if (stackCoordinator == null) {
                throw ProtocolException("StackCoordinator error: NO stack initialized")
            }
            if (!response.isValidHex()) {
                throw ProtocolException("StackCoordinator error: Received non-hex data!")
            }
            // The stack layer's output for this input becomes the next request to send.
            val request = stackCoordinator!!.process(response.toBytes())
            val service = bleService.getGattServices()
            // Exactly one GATT service is expected; zero or several end in the generic catch with
            // status 413.
            if (service == null || service.size != 1) {
                throw Exception("Gatt service not found")
            }
            //Write the request to the BLE
            val characteristic = service[0].getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"))
            characteristic.value = request
            if (!bleService.writeCharacteristic(characteristic)) {
                throw ProtocolException("StackCoordinator error: Couldn't write Bluetooth Low Energy characteristic")
            }
            // Returning here keeps a successful write away from the status 413 and reset below.
            return
        } catch (error: ProtocolException) {
            logger.error("Unrecoverable stack error: " + error.localizedMessage!!)
        } catch (unlockError: UnlockRuntimeException) {
            logger.error("Unknown stack version identified")
            // An unknown stack version is reported as 412 rather than 413, and it returns before
            // the shared failure path.
            setStatusCode(412)
            reset()
            return
        } catch (exception: Exception) {
            logger.error("Unknown Bluetooth Low Energy error")
        }
        // Reached by protocol errors and by any other exception, both reported as 413.
        setStatusCode(413)
        reset()
    }

    /**
     * Turns on indications for another characteristic of the first GATT service. An empty service
     * list or a missing characteristic leaves them off without an error.
     */
    private fun enableIndications() {
        val service = bleService.getGattServices()
        if (service?.isEmpty() == true) {
            return
        }

        //Enable the indications
        val characteristic = service!![0].getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")) ?: return
        bleService.setCharacteristicIndication(characteristic, true)
    }

    /**
     * handleResponse runs while statusCode still holds any failure code, and before the started
     * and connected flags are cleared.
     */
    private fun reset() {
        stackCoordinator = null
        unregisterReceiver()
        handleResponse()
        processStatus.setConnected(false)
        processStatus.setStarted(false)
    }

    private fun registerReceiver() {
        // The receiver object is built once and reused, but each call registers it again, so
        // setKey unregisters it first.
        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Broadcasts that arrive when no process is started are reported as error 407
                    // and otherwise ignored.
                    if (!processStatus.isStarted()) {
                        processCallback.onError(BleException(407))
                        return  // Process not active, the event is not handled
                    }
                    val action = intent.action ?: return
                    when (action) {
                        "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED" -> {
                            logger.debug("ACTION_GATT_CONNECTED received")
                            processStatus.setConnected(true)
                        }
                        "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                            logger.debug("ACTION_GATT_DISCONNECTED received")
                            reset()
                        }
                        "com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR" -> logger.debug("Descriptor write received")
                        "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE" -> {
                            // A data broadcast without the extra string throws from onReceive; it
                            // does not go through writeStackData's status handling.
                            val data = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA")
                                    ?: throw ProtocolException("StackCoordinator error: Received null data!")
                            logger.debug("Data received")
                            logger.debug("ACTION_DATA_AVAILABLE: $data")
                            //Write the request to the stackCoordinator
                            writeStackData(data)
                        }
                        "com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                            logger.debug("Data correctly written")
                            // The write-finished broadcast clears the isActive flag that setKey
                            // set.
                            isActive = false
                        }
                    }
                }
            }
        }
        ReceiverCompat.registerReceiver(context, receiver, VersionHandlerFactory.createGattIntentFilter())
    }

    override fun openSession(data: ByteArray): Pair<HexDataException, Boolean> {
        throw UnsupportedOperationException("This version only supports non RW keys")
    }

    /**
     * Sets the digital mobile access key that will be sent to the Bluetooth Low Energy unit.
     *
     * @param digitalKey the digital mobile access key
     */
    override fun setKey(digitalKey: HexDataException) {
        key = digitalKey
        // Each new key starts with no failure recorded.
        statusCode = 400
        //Initialize the key stack
        isActive = true
        // This session is passed for both constructor arguments, since it implements
        // OutputInstance and ApduHandler.
        stackCoordinator = Stack0100Layer(this, this)
        //Prepare the listener to receive the changes
        unregisterReceiver()
        // Unregistering just before keeps a single registration of the receiver.
        registerReceiver()
        //Required to be able to send commands to the stack
        enableIndications()
    }

    override fun cancel() {
        super.cancel()
        // reset runs only for a started process, so cancelling an idle one sends no callback.
        if (processStatus.isStarted()) {
            reset()
        }
    }

    fun handleResponse() {
        // A stack failure ends the session with its own code, not the key's unchanged audit tag.
        if (statusCode != 400) {
            processCallback.onError(BleException(statusCode))
            return
        }
        // Without a failure code, the outcome comes from the audit trail tag stored in the key.
        val tag = key?.getTag(ByteId(StandardTag.AuditTrailData.id))
        val data = tag!!.rawData

        val tlv = AuditTrailData(data)

        val recStatus = ResponseValidator.validate(tlv.toAuditTrail().opResult)
        // ACCEPTED and REJECTED both go to onSuccess with the parsed audit trail; any other result
        // is mapped to an error by its result code.
        when (recStatus){
            ResponseValidator.ValidationResult.ACCEPTED ,
            ResponseValidator.ValidationResult.REJECTED -> processCallback.onSuccess(tlv)
            else -> processCallback.onError(ErrorMapper.fromResultCode(tlv.toAuditTrail().opResult))
        }
    }

    /**
     * Sets the HTTP status code
     *
     * @param statusCode
     */
    fun setStatusCode(statusCode: Int) {
        this.statusCode = statusCode
    }

    init {
        this.processCallback = processCallback
    }
}
