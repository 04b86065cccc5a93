/*
 * Runs one BLE session as a state machine that walks a device through writing an app-protocol
 * command, reading its protocol info and handing over to a version-specific handler. configureFlow
 * builds the transition tree once, and prepareFlow then attaches a handler to each phase, so it
 * must be called after configureFlow. handleIntent turns GATT broadcast intents into flow events.
 * Services discovered, write finished, data read and header "01" each advance one phase. Failures
 * set an error code on the shared flowState and trigger disconnect. onDisconnect then finishes the
 * execution with that error and sometimes the stored key.
 */
package app.ble.stack

import android.content.Context
import android.content.Intent
import app.ble.stack.BleEvent.connectedWithServices
import app.ble.stack.BleEvent.disconnect
import app.ble.stack.BleEvent.readProtocolInfo
import app.ble.stack.BleEvent.receivedProtocolInfo
import app.ble.stack.BleEvent.unexpectedResponse
import app.ble.stack.BleEvent.writeAppProtocol
import app.ble.stack.FlowPhase.CONNECTED_WITH_SERVICES
import app.ble.stack.FlowPhase.CONNECTING
import app.ble.stack.FlowPhase.HANDLE_PROTOCOL_VERSION
import app.ble.stack.FlowPhase.IDLE
import app.ble.stack.FlowPhase.READ_PROTOCOL_INFO
import app.ble.stack.FlowPhase.WRITE_APP_PROTOCOL
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import app.ble.stack.BleException
import java.util.UUID
import justin.result.HexDataException as DigitalKey
import justin.logging.LoggerFactory
import justin.request.KeyRequest

class JustinBleSession(
    context: Context,
    justinBleService: JustinBleService,
    justinBluetoothDevice: DeviceInfo
) : MasterDeviceManager(context, justinBleService, justinBluetoothDevice) {

    private val logger = LoggerFactory.getLogger(JustinBleSession::class.java)

    /** Registers the handler of each phase and of the disconnect event. */
    override fun prepareFlow() {
        // The !! throws unless configureFlow has already built the listener. Disconnect is
        // registered as an event rather than a phase, and CONNECTING uses entry instead of state.
        processListener!!
            .state(IDLE) { flow: FlowState ->
                this.onIdle(
                    flow
                )
            }
            .onEvent(
                disconnect
            ) { flow: FlowState ->
                this.onDisconnect(
                    flow
                )
            }
            .entry(CONNECTING) { flow: FlowState ->
                this.onConnecting(
                    flow
                )
            }
            .state(
                CONNECTED_WITH_SERVICES
            ) { flow: FlowState -> this.onServicesDiscovered(flow) }
            .state(
                WRITE_APP_PROTOCOL
            ) { flow: FlowState ->
                this.onWriteAppProtocol(
                    flow
                )
            }
            .state(
                READ_PROTOCOL_INFO
            ) { flow: FlowState ->
                this.onReadProtocolInfo(
                    flow
                )
            }
            .state(
                HANDLE_PROTOCOL_VERSION
            ) { flow: FlowState ->
                handleProtocolVersion(
                    flow
                )
            }
    }

    /** Builds the transition tree starting at IDLE, once. */
    override fun configureFlow() {
        // Returning early keeps a second call from replacing the listener that prepareFlow
        // registered handlers on.
        if (processListener != null) {
            return
        }
        // The nesting means each event only advances from the phase before it:
        // connectedWithServices, then writeAppProtocol, readProtocolInfo and receivedProtocolInfo.
        // As built here, disconnect leads back to IDLE from WRITE_APP_PROTOCOL, READ_PROTOCOL_INFO
        // and HANDLE_PROTOCOL_VERSION.
        processListener = StateMachineBuilder.create(FlowPhase.IDLE)
            .transitions(
                StateMachineBuilder.on(connectedWithServices).to(CONNECTED_WITH_SERVICES).andThen(
                    StateMachineBuilder.on(writeAppProtocol).to(WRITE_APP_PROTOCOL).andThen(
                        StateMachineBuilder.on(readProtocolInfo).to(READ_PROTOCOL_INFO).andThen(
                            StateMachineBuilder.on(receivedProtocolInfo).to(HANDLE_PROTOCOL_VERSION).andThen(
                                StateMachineBuilder.on(disconnect).to(IDLE)
                            ),
                            StateMachineBuilder.on(disconnect).to(IDLE)
                        ),
                        StateMachineBuilder.on(disconnect).to(IDLE)
                    )
                )
            )
            .finish(FinalAction())
    }

    private fun onIdle(flow: FlowState) {}

    private fun onDisconnect(flow: FlowState) {
        // Reads the error from the shared flowState, where the code that triggered disconnect
        // stored it. Code 409 passes the stored key along, and 406 does so only while the active
        // process is still active. Any other code passes no key, and with no error at all the run
        // finishes with 400.
        val error = flowState.error
        if (error != null) {
            var digitalKey: DigitalKey? = null
            when (error.code) {
                409 -> digitalKey = key
                406 -> if (activeProcess != null && activeProcess!!.isActive) {
                    digitalKey = key
                }

                else -> {}
            }
            finishExecution(error, true, digitalKey)
        } else {
            finishExecution(BleException(400), true)
        }
    }

    private fun onConnecting(flow: FlowState) {}

    private fun onServicesDiscovered(flow: FlowState) {
        logger.logInfo("onServicesDiscovered")
        // Moves straight on to writing the app protocol once services are known.
        flow.triggerNow(writeAppProtocol)
    }

    private fun onWriteAppProtocol(flow: FlowState) {
        val services = bleService.getGattServices()
        // Exactly one GATT service is required. Zero, several or a missing characteristic
        // disconnect without setting an error, so onDisconnect reports 400.
        if (services == null || services.size != 1) {
            flow.trigger(disconnect)
            return
        }
        val appProtocolCharacteristic =
            services[0].getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")) ?: run { flow.trigger(disconnect); return }
        // Encodes a single TLV with tag 0 and value byte 1. Its completion arrives as
        // ACTION_DATA_WRITE_FINISHED, which handleIntent turns into readProtocolInfo.
        val command = listOf(Tlv(0, byteArrayOf(1)))
        val finalCommand: ByteArray = encodeTags(command)
        appProtocolCharacteristic.value = finalCommand

        // A false result means the write was not started, and success here only means it was
        // queued.
        val bleStatus = bleService.writeCharacteristic(appProtocolCharacteristic)

        if (!bleStatus) {
            logger.logInfo("Write failed, calling disconnect")
            flow.trigger(disconnect)
            return
        }
        logger.logInfo("SBAPS successfully activated: JustIN Mobile")
    }

    private fun onReadProtocolInfo(flow: FlowState) {
        val services = bleService.getGattServices()
        if (services == null || services.size != 1) {
            // Code 409 is reported through onDisconnect, which also passes along the stored key.
            flow.error = BleException(409)
            flow.trigger(disconnect)
            return
        }

        val appProtocolCharacteristic =
            services[0].getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")) ?: run { flow.trigger(disconnect); return }

        // The value arrives later as ACTION_DATA_AVAILABLE and is parsed in handleIntent.
        val bleStatus = bleService.readCharacteristic(appProtocolCharacteristic)

        if (!bleStatus) {
            logger.logInfo("Read failed, calling disconnect")
            flow.trigger(disconnect)
        } else {
            logger.logInfo("Version info successfully read")
        }
    }

    private fun handleProtocolVersion(flow: FlowState) {
        val services = bleService.getGattServices()
        if (services == null || services.size != 1) {
            flow.error = BleException(409)
            flow.trigger(disconnect)
            return
        }

        logger.logInfo("Handle protocol version. Device version: " + flowState.parameters?.checksum)
        // This runs before the version check, so the receiver is dropped even when the version is
        // then rejected.
        unregisterReceiver()

        // The checksum field carries the device version. A null, empty or unsupported value ends
        // the run with 412.
        if ((flowState.parameters?.checksum.isNullOrEmpty()
                    || !VersionHandlerFactory.isSupportedVersion(flowState.parameters!!.checksum))
        ) {
            logger.logInfo("Error managing received version")
            flow.error = BleException(412)
            logger.logDebug(flow.error!!.message ?: "null")
            flow.trigger(disconnect)
            return
        }

        logger.logInfo("Finished Bluetooth Low Energy initialization")

        // The key is requested with the installation and unit IDs from the parsed extra. Null
        // parameters leave the key null, which leads to 402.
        key = flowState.parameters?.let {
            internalCallback.onKeyRequest(KeyRequest(it.extra?.installationId, it.extra?.unitId))
        }

        if (key == null) {
            logger.logInfo("Got null digital key")
            flow.error = BleException(402)
            flow.trigger(disconnect)
            return
        }
        // The handler is picked by the version string. If none is created, the run disconnects
        // without this method setting an error.
        activeProcess = VersionHandlerFactory.createVersionHandler(
            flowState.parameters!!.checksum,
            context,
            bleService,
            internalCallback,
            processStatus
        )
        if (activeProcess != null) {
            activeProcess!!.setKey(key!!)
        } else {
            flow.trigger(disconnect)
        }
    }

    /**
     * Maps GATT broadcast actions to flow events, ignoring intents with no action and unknown
     * actions.
     */
    override fun handleIntent(intent: Intent) {
        val action: String = intent.action ?: return
        val data: String?
        when (action) {
            "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED" -> {
                // This flag gates the services-discovered event and is cleared again on
                // disconnect.
                processStatus.connected = true
            }

            "com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> if (processStatus.isRunning &&
                processStatus.connected
            ) {
                // Services discovered only advance the flow while the process is running and
                // connected; otherwise they are just logged.
                logger.logWarning(
                    "\u04ff Connected with services, elapsed: ${ElapsedTimer.getElapsedSeconds()} sec"
                )
                logger.logInfo("Triggering connectedWithServices when: ${flowState.phase.label}")
                flowState.trigger(connectedWithServices)
            } else {
                logger.logDebug("Triggered connectedWithServices when running: " + processStatus.isRunning + " and connected: " + processStatus.connected)
            }

            "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE" -> {
                data = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA")
                logger.logInfo("Received data: ${ data ?: "nulls" }")


                // Data is logged in any phase but acted on only while waiting for protocol info.
                if (flowState.phase != READ_PROTOCOL_INFO) {
                    return
                }

                // Strings shorter than six characters are rejected before parsing.
                if (data == null || data.length < 6) {
                    flowState.trigger(unexpectedResponse)
                    return
                }

                // Parse failures are caught. A failure triggers unexpectedResponse, and the null
                // result then returns.
                val bleParametersResult: Result<BleParameters> = runCatching {
                    BleParameters(data,
                        ProtocolVersionType.VERSION_BLE_2)
                }
                val exception: Throwable? = bleParametersResult.exceptionOrNull()
                if (exception != null) {
                    flowState.trigger(unexpectedResponse)
                }

                val bleParameters = bleParametersResult.getOrNull() ?: return

                // Parameters are stored even when the header is not "01". That case leaves the
                // phase unchanged, and only "01" advances to HANDLE_PROTOCOL_VERSION.
                flowState.parameters = bleParameters

                if (bleParameters.header.compareTo("01") != 0) {
                    return
                }

                flowState.trigger(receivedProtocolInfo)
            }

            "com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                // Write completions in any other phase are ignored.
                if (flowState.phase != WRITE_APP_PROTOCOL) {
                    return
                }

                flowState.trigger(readProtocolInfo)
            }

            "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                // The connected flag is cleared in every phase. Outside IDLE the run ends with
                // 406, so onDisconnect keeps the key only if the active process is still active.
                processStatus.connected = false
                if (flowState.phase === IDLE) {
                    return
                }
                logger.logInfo("ACTION_GATT_DISCONNECTED received")
                flowState.error = BleException(406)
                flowState.trigger(disconnect)
            }

            else -> {}
        }
    }


}
