/*
 * Runs a state machine over GATT broadcast intents. It waits for service discovery, then enables
 * notifications on one characteristic, parses the six-character protocol reply and checks the
 * version. It then asks internalCallback for a key, creates a version handler and hands it that
 * key. handleIntent turns intents into events on the inherited flowState, using processStatus for
 * connection state. configureFlow builds the transitions once, and prepareFlow then attaches
 * actions to the phases, which needs processListener to be set already. A disconnect from any
 * phase past IDLE goes back to IDLE, and onFlowFailure finishes execution with the stored
 * exception.
 */
package app.ble.stack

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import app.ble.stack.BleException
import app.ble.stack.KeyRetrieveParams
import justin.logging.LoggerFactory
import java.util.UUID

class ProtocolVersionFlow(context: Context, justinBleService: JustinBleService, justinBluetoothDevice: DeviceInfo) : BaseFlow(context, justinBleService, justinBluetoothDevice) {
    private val logger = LoggerFactory.getLogger(ProtocolVersionFlow::class.java)

    /**
     * Only four actions are handled, and any other action is ignored.
     */
    override fun handleIntent(intent: Intent) {
        val action = intent.action
        logger.debug("Action: $action State: ${flowState.phase}")
        when (action) {
            "com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> {
                // Service discovery is only logged, and causes no transition, unless the process
                // is both running and connected.
                if (!processStatus.isRunning || !processStatus.isConnected) {
                    logger.error(String.format("Triggered connectedWithServices when running: %s and connected: %s", processStatus.isRunning, processStatus.isConnected))
                } else {
                    logger.debug("Triggering connectedWithServices when: " + flowState.phase.label)
                    flowState.fireEvent(BleEvent.connectedWithServices)
                }
            }
            "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED" -> {
                // This only records the connection; the flow itself advances on service discovery.
                processStatus.setConnected(true)
            }
            "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                processStatus.setConnected(false)
                // A disconnect while IDLE returns early and stores no exception, so the failure
                // action does not run.
                if (flowState.phase == FlowPhase.IDLE) {
                    return
                }
                logger.debug("ACTION_GATT_DISCONNECTED received")
                // The code is stored before firing, so onFlowFailure can take the 406 branch when
                // it reads it.
                flowState.exception = BleException(406)
                flowState.fireEvent(BleEvent.disconnect)
            }
            "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE" -> {
                val data: String? = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA")
                logger.debug("Received data: $data ${ProtocolVersionFlow::class.java.name}")
                // Data arriving in any other phase is dropped.
                if (flowState.phase != FlowPhase.READ_PROTOCOL_INFO) {
                    logger.debug("New data and not in READ_PROTOCOL_INFO")
                    return
                }
                // The payload must be exactly six characters long.
                if (data == null || data.length != 6) {
                    flowState.fireEvent(BleEvent.unexpectedResponse)
                    return
                }
                // A parse failure fires unexpectedResponse, and then getOrNull returns null, which
                // ends the method.
                val result = runCatching {
                    BleParameters(data, ProtocolVersionType.VERSION_BLE_1)
                }
                if (result.exceptionOrNull() != null) {
                    flowState.fireEvent(BleEvent.unexpectedResponse)
                }
                val parameters = result.getOrNull() ?: return
                flowState.bleParameters = parameters
                // Only a header of "01" moves the flow to HANDLE_PROTOCOL_VERSION. Other headers
                // keep the parsed parameters but leave the phase unchanged.
                if (parameters.header.compareTo("01") == 0) {
                    flowState.fireEvent(BleEvent.receivedProtocolInfo)
                }
            }
        }
    }

    override fun prepareFlow() {
        // processListener is non-null only after configureFlow has run; calling this earlier
        // throws.
        processListener!!
            .onState(FlowPhase.IDLE) { state -> onIdle(state) }
            .onEvent(BleEvent.disconnect) { flowContext -> onFlowFailure(this, flowContext) }
            .onPhase(FlowPhase.CONNECTING) { state -> onConnecting(state) }
            .onState(FlowPhase.CONNECTED_WITH_SERVICES) { state: FlowState -> onConnected(this, state) }
            .onState(FlowPhase.READ_PROTOCOL_INFO, object : StateAction<FlowState> {
                override fun execute(context: FlowState) {
                    logger.debug("READ_PROTOCOL_INFO")
                    val services = bleService.getGattServices()
                    // Exactly one GATT service must be present. None, or more than one, leads to
                    // code 409.
                    if (services != null && services.size == 1) {
                        val characteristic: BluetoothGattCharacteristic? = services[0].getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
                        // This path stores no exception, so onFlowFailure falls back to code 400
                        // when none was stored earlier.
                        if (characteristic == null || !bleService.enableNotifications(characteristic)) {
                            context.fireEvent(BleEvent.disconnect)
                            return
                        }
                        // This step only enables notifications. The protocol reply arrives later
                        // as ACTION_DATA_AVAILABLE.
                        logger.debug("VERSION INFO SUCCESSFULLY READ")
                    } else {
                        logger.debug("NO_SERVICES_FOUND_ERROR")
                        context.exception = BleException(409)
                        context.fireEvent(BleEvent.disconnect)
                    }
                }
            })
            .onState(FlowPhase.HANDLE_PROTOCOL_VERSION, object : StateAction<FlowState> {
                override fun execute(flowContext: FlowState) {
                    logger.debug("HANDLE_PROTOCOL_VERSION")
                    logger.debug("Device version: " + flowState.bleParameters?.checksum)
                    // The receiver is unregistered before the version check, so it happens on the
                    // failure path and on the success path alike.
                    unregisterReceiver()
                    // The version is taken from the checksum of the parsed parameters. An empty
                    // checksum, or one VersionHandlerFactory rejects, gives code 412.
                    if (flowState.bleParameters?.checksum.isNullOrEmpty() || !VersionHandlerFactory.isSupportedVersion(flowState.bleParameters!!.checksum)) {
                        logger.debug("Error managing received version")
                        flowContext.exception = BleException(412)
                        logger.error(flowContext.exception!!.message!!)
                        flowContext.fireEvent(BleEvent.disconnect)
                        return
                    }
                    // installationId and unitId come from extra, and each may be null when passed
                    // to the callback.
                    key = flowState.bleParameters?.let {
                        this@ProtocolVersionFlow.internalCallback.onKeyRequest(
                            KeyRetrieveParams(it.extra?.installationId, it.extra?.unitId))
                    }
                    if (key == null) {
                        logger.debug("Got null digital key")
                        flowContext.exception = BleException(402)
                        flowContext.fireEvent(BleEvent.disconnect)
                        return
                    } else {
                        // The handler is chosen by the same checksum that passed
                        // isSupportedVersion above.
                        activeProcess = VersionHandlerFactory.createVersionHandler(flowState.bleParameters?.checksum!!,
                            context,
                            bleService,
                            internalCallback,
                            processStatus
                        )
                    }

                    if (activeProcess == null) {
                        flowContext.fireEvent(BleEvent.disconnect)
                        return
                    }

                    // The key is handed over only after the key and the handler are both non-null.
                    activeProcess!!.setKey(key!!)
                }
            })
    }

    override fun configureFlow() {
        // The early return makes repeated calls keep the first listener and its attached actions.
        if (processListener != null) {
            return
        }
        // Every step past IDLE falls back to IDLE on disconnect
        processListener = FlowBuilder.from(FlowPhase.IDLE)
            .then(
                FlowBuilder.on(BleEvent.connectedWithServices).to(FlowPhase.CONNECTED_WITH_SERVICES).then(
                    FlowBuilder.on(BleEvent.readProtocolInfo).to(FlowPhase.READ_PROTOCOL_INFO).then(
                        FlowBuilder.on(BleEvent.receivedProtocolInfo).to(FlowPhase.HANDLE_PROTOCOL_VERSION).then(
                            FlowBuilder.on(BleEvent.disconnect).to(FlowPhase.IDLE)
                        ),
                        FlowBuilder.on(BleEvent.disconnect).to(FlowPhase.IDLE)
                    ),
                    FlowBuilder.on(BleEvent.disconnect).to(FlowPhase.IDLE)
                )
            )
            .end(FinalAction<FlowState>())
    }

    companion object {
        /**
         * Intentionally does nothing.
         */
        private fun onConnecting(state: FlowState) {
        }

        private fun onConnected(flow: ProtocolVersionFlow, state: FlowState) {
            flow.logger.debug("CONNECTED AND GOT SERVICES")
            // This fires readProtocolInfo, which moves the flow to READ_PROTOCOL_INFO and starts
            // the notification setup.
            state.sendEvent(BleEvent.readProtocolInfo)
        }

        /**
         * Decides whether finishExecution also gets the key.
         */
        private fun onFlowFailure(flow: ProtocolVersionFlow, state: SessionState) {
            var forceTrigger = false

            if (flow.flowState.exception != null) {
                // 409 always passes the key, 406 passes it only when a version handler exists and
                // isActive is true, and any other code passes null. For example, a disconnect
                // after the handler has started passes the key.
                when (flow.flowState.exception!!.code){
                    409 -> {
                        forceTrigger = true
                    }
                    406 -> {
                        if (flow.activeProcess != null) {
                            forceTrigger = flow.activeProcess!!.isActive
                        }
                    }
                }
                flow.finishExecution(flow.flowState.exception!!, true, if (forceTrigger) flow.key else null)
            } else {
                // With no stored exception the flow ends with code 400 and no key argument.
                flow.finishExecution(BleException(400), true)
            }
        }

        /**
         * Intentionally does nothing.
         */
        private fun onIdle(state: FlowState) {
        }
    }
}
