/*
 * Drives one digital-key exchange with a lock over BLE GATT as a state machine: the states run
 * actions that write to the lock, and the events come from a broadcast receiver. setKey stores the
 * key, registers the receiver again, resets the shared session data and fires enableIndication.
 * Once the indication descriptor is written, the key's IDD tag is written. The lock's "03" reply
 * carries a nonce that is kept in the session, and the key's random tag is then written encrypted
 * with it. The "05" reply is parsed into audit data, and PROCESS_OK reports success or an error. A
 * disconnect event or broadcast returns the session to IDLE.
 */
package app.ble.stack

import android.bluetooth.BluetoothGattCharacteristic
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import justin.exception.JustinException
import justin.result.HexDataException as KeyData
import justin.logging.LoggerFactory as SdkLoggerFactory
import justin.request.ResponseValidator
import java.util.UUID

/**
 * JUSTIN BLE process that presents a digital key to a lock: it enables indications,
 * writes the IDD and AT, writes the lock's random nonce back encrypted and reports
 * the result through [ProcessCallback].
 *
 * The state machine is built and wired once on construction; [start] runs it for one key.
 */
class JustinKeySession(
    context: Context,
    justinBleService: JustinBleService,
    processCallback: ProcessCallback,
    justinProcessStatus: JustinProcessStatus
) : AbstractProcess(context, justinBleService, justinProcessStatus) {

    private val logger = SdkLoggerFactory.getLogger(JustinKeySession::class.java)
    /**
     * Null until buildStateMachine runs in init; every use goes through ?. so nothing is wired or
     * activated while it is null.
     */
    private var chain: StateChain<SessionData>? = null
    private val processCallback = processCallback

    /**
     * Shared by the state actions and the receiver: it holds the current phase, the lock's nonce
     * and the audit result. setKey resets this instance rather than creating a new one.
     */
    private var session: SessionData = SessionData()

    /**
     * Returns to IDLE, unregisters the receiver and reports error 406 (with the key
     * when one is set). Does nothing when the session is already idle.
     */
    private fun resetToIdle() {
        // Because of this guard, a disconnect that arrives after onProcessOk or cancel has already
        // set IDLE does not report a second error.
        if (session.currentState() != FlowPhase.IDLE) {
            session.setState(FlowPhase.IDLE)
            unregisterReceiver()
            processCallback.onError(JustinException(406), if (hasKey()) key else null)
        }
    }

    /**
     * The order matters: runHandshake attaches actions through chain?.apply, so running it before
     * buildStateMachine would find chain null and register no actions.
     */
    init {
        buildStateMachine()
        runHandshake()
    }

    /** Registers the action run on entering each state of the chain. */
    private fun runHandshake() {
        chain?.apply {
            onState(FlowPhase.ENABLE_INDICATION, StateAction { i ->
                logger.debug("CALLBACK RANDOM NONCE READ: ${i?.getRandomNonce()}")
                val services = bleService.getGattServices()
                // The code expects exactly one GATT service; zero services, several services, or a
                // null list all lead to a disconnect.
                if (services != null && services.size == 1) {
                    val gattCharacteristic: BluetoothGattCharacteristic =
                        services[0].getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")) ?: run { i?.fireEvent(BleEvent.disconnect); return@StateAction }
                    val enabled = bleService.setIndication(gattCharacteristic, true)
                    if (!enabled) {
                        logger.debug("Impossible to enable indications, disconnecting...")
                        i?.fireEvent(BleEvent.disconnect)
                        return@StateAction
                    }
                    logger.debug("INDICATION SUCCESSFULLY ENABLED")
                } else {
                    logger.debug("GATT services not found, disconnecting...")
                    i?.fireEvent(BleEvent.disconnect)
                }
            })?.onState(FlowPhase.WRITE_IDD_AND_AT, StateAction { i ->
                val services = bleService.getGattServices()
                // The key must hold this tag; without it the else branch fires a disconnect
                // instead of writing.
                val idd = ByteId(CommandType.iddAndAtTag())
                val idd_key = key?.getTag(idd)
                if (services != null && services.size == 1 && idd_key != null) {
                    val gattCharacteristic: BluetoothGattCharacteristic =
                        services[0].getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")) ?: run { i?.fireEvent(BleEvent.disconnect); return@StateAction }
                    // The tag bytes are framed behind command byte 0x02; the receiver then expects
                    // a reply that starts with "03" while in WRITE_IDD_AND_AT.
                    gattCharacteristic.value = ByteEncoder.encode(0x02.toByte(), idd_key.rawData)
                    val written = bleService.writeCharacteristic(gattCharacteristic)
                    if (!written) {
                        i?.fireEvent(BleEvent.disconnect)
                    }
                    logger.debug("WROTE IDD AND AT: ${i?.currentState()?.label()}")
                } else {
                    i?.fireEvent(BleEvent.disconnect)
                }
            })?.onState(FlowPhase.READ_RANDOM_NONCE, StateAction { i ->
                requestRandomSigned(i)
            })?.onState(FlowPhase.WRITE_SIGNED_RANDOM, StateAction { i ->
                logger.debug("NOTIFICATION WROTE CALLBACK RECEIVED")
                val services = bleService.getGattServices()
                // The nonce checked here is the one the receiver stored on the "03" reply, so this
                // state depends on that broadcast arriving first.
                if (services != null && services.size == 1 && i?.getRandomNonce() != null) {
                    val gattCharacteristic: BluetoothGattCharacteristic =
                        services[0].getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")) ?: run { i?.fireEvent(BleEvent.disconnect); return@StateAction }
                    val idt = ByteId(CommandType.randomKeyTag())
                    val t_key = key?.getTag(idt)
                    val encrypted = t_key?.let {
                        val rawDataToEncrypt = it.rawData
                        // The random nonce received from the lock is the AES key
                        AesCipher.instance.encrypt(
                            i.getRandomNonce()!!.toBytes(),
                            rawDataToEncrypt,
                            AesCipher.getBlankKey(),
                            AesCipher.CipherMode.CBC
                        )
                    }
                    // When the key has no random tag, encrypted stays null: nothing is written and
                    // no event is fired from here.
                    if (encrypted != null) {
                        // The encrypted bytes are framed behind 0x04, and the receiver looks for a
                        // "05" reply in WRITE_SIGNED_RANDOM.
                        gattCharacteristic.value = ByteEncoder.encode(0x04.toByte(), encrypted)
                        val written = bleService.writeCharacteristic(gattCharacteristic)
                        if (!written) {
                            i.fireEvent(BleEvent.disconnect)
                        }
                        logger.debug("ENCRYPTED RANDOM WROTE")
                    }
                } else {
                    i?.fireEvent(BleEvent.disconnect)
                }
            })?.onState(FlowPhase.PROCESS_OK, StateAction { i ->
                onProcessOk(i)
            })?.onEvent(BleEvent.disconnect, StateAction { i ->
                onDisconnectRequest(i)
            })
        }
    }

    /** Builds the session state machine once. */
    private fun buildStateMachine() {
        // The guard keeps an existing chain, so running this again cannot replace a machine that
        // already has actions attached.
        if (chain != null) {
            return
        }
        // The nesting follows the main path ENABLE_INDICATION, WRITE_IDD_AND_AT,
        // WRITE_SIGNED_RANDOM, PROCESS_OK, and each level also has a disconnect branch back to
        // IDLE.
        val stateMachine = StateMachineBuilder.initial(FlowPhase.IDLE)
            .next(
                StateMachineBuilder.on(BleEvent.enableIndication)
                    .to(FlowPhase.ENABLE_INDICATION)
                    .next(
                        StateMachineBuilder.on(BleEvent.writeIddAndAt)
                            .to(FlowPhase.WRITE_IDD_AND_AT)
                            .next(
                                StateMachineBuilder.on(BleEvent.writeIddAndAtAck)
                                    .to(FlowPhase.WRITE_SIGNED_RANDOM)
                                    .next(
                                        StateMachineBuilder.on(BleEvent.writeRandomSignedAck)
                                            .to(FlowPhase.PROCESS_OK)
                                            .next(
                                                StateMachineBuilder.on(BleEvent.disconnect)
                                                    .to(FlowPhase.IDLE)
                                            ),
                                        StateMachineBuilder.on(BleEvent.unexpectedResponse)
                                            .to(FlowPhase.IDLE),
                                        StateMachineBuilder.on(BleEvent.disconnect)
                                            .to(FlowPhase.IDLE)
                                    ),
                                StateMachineBuilder.on(BleEvent.disconnect)
                                    .to(FlowPhase.IDLE)
                            ),
                        StateMachineBuilder.on(BleEvent.disconnect)
                            .to(FlowPhase.IDLE)
                    )
            )
            .build(FinalAction<SessionData>())
        chain = stateMachine
    }

    /**
     * Registers the receiver for the GATT broadcasts that advance [session]; it is
     * created on first use and reused afterwards.
     */
    private fun registerReceiver() {
        // The receiver is created only once; setKey unregisters it before calling this method, so
        // the same instance is not registered twice.
        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Until a connected broadcast has set the status, every other broadcast is
                    // dropped and reported as error 407.
                    if (processStatus.isConnected() == false && intent.action != "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED") {
                        processCallback.onError(JustinException(407))
                        return
                    }
                    when (intent.action) {
                        "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE" -> {
                            val hexData = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA")
                            logger.debug("ACTION_DATA_AVAILABLE: $hexData when ${session.currentState()}")
                            when (session.currentState()) {
                                FlowPhase.WRITE_IDD_AND_AT -> {
                                    // A valid reply is "03" followed by 32 hex characters, 34 in
                                    // all. The 32 characters after the prefix become the nonce
                                    // that WRITE_SIGNED_RANDOM uses as its encryption input.
                                    if (hexData != null && hexData.length == 34 && hexData.substring(0, 2) == "03") {
                                        session.setRandomNonce(hexData.substring(2))
                                        session.fireEvent(BleEvent.writeIddAndAtAck)
                                    } else {
                                        session.fireEvent(BleEvent.unexpectedResponse)
                                    }
                                }
                                FlowPhase.WRITE_SIGNED_RANDOM -> {
                                    val random = session.getRandomNonce()
                                    // The nonce is cleared before the reply is checked, so any
                                    // data in this state uses it up, even data that is then
                                    // ignored.
                                    session.setRandomNonce(null)
                                    if (!hexData.isNullOrEmpty() && hexData.length >= 4) {
                                        val prefix = hexData.substring(0, 2)
                                        if (prefix == "05") {
                                            // The second byte of the reply is read as a length
                                            // byte. If it is not valid hex, the method returns
                                            // without firing an event and the session stays in
                                            // WRITE_SIGNED_RANDOM.
                                            val lengthHex = hexData.substring(2, 4)
                                            val tlvLength = (if (lengthHex.isValidHex()) {
                                                lengthHex.toByteValue()
                                            } else {
                                                null
                                            }) ?: return
                                            var audits: ByteArray? = null
                                            val auditsList = mutableListOf<Tlv>()
                                            try {
                                                // At least six characters means at least one byte
                                                // follows the prefix and the length byte, and those
                                                // bytes are parsed as TLV tags.
                                                if (hexData.length >= 6) {
                                                    val tlvResponse = hexData.substring(4)
                                                    val tags = TagCodec.parseTags(tlvResponse.toBytes())
                                                    for (tag in tags) {
                                                        // Example: with a 32-character nonce and a tag 0x01
                                                        // of length 16, the first 26 nonce characters (13
                                                        // bytes) become a tag-2 TLV placed after it. Each
                                                        // match adds to auditsList, and the list is encoded
                                                        // again.
                                                        if (tag.tag == 0x01L && random?.length?.let { it >= 26 } == true && tag.length == 16) {
                                                            val signature = random!!.substring(0, 26)
                                                            val sign = Tlv(2L, signature.toBytes())
                                                            auditsList.add(tag)
                                                            auditsList.add(sign)
                                                            audits = TlvCodec().encodeAll(auditsList)
                                                        }
                                                    }
                                                }
                                            } catch (e: Exception) {
                                                // A parse failure is only logged; the code goes on
                                                // with whatever audits were built before the
                                                // failure, or with none.
                                                logger.error("Error parsing audits: ${e.localizedMessage}")
                                            }
                                            // With no audits the result is the length byte alone,
                                            // so the reply "0500" gives one byte. Otherwise the
                                            // length byte comes before the encoded TLVs.
                                            session.setAuditResult(
                                                AuditTrailData(
                                                    if (audits == null) byteArrayOf(tlvLength) else ByteEncoder.encode(
                                                        tlvLength,
                                                        audits
                                                    )
                                                )
                                            )
                                            session.fireEvent(BleEvent.writeRandomSignedAck)
                                        }
                                    }
                                }
                                else -> {
                                    // Other states expect no data
                                }
                            }
                        }
                        "com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR" -> {
                            logger.debug("ACTION_GATT_WROTE_DESCRIPTOR received")
                            // The descriptor write signals that indications are on, and this event
                            // moves the machine into WRITE_IDD_AND_AT.
                            session.fireEvent(BleEvent.writeIddAndAt)
                        }
                        "com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                            isActive = false
                            logger.debug("ACTION_DATA_WRITE_FINISHED")
                        }
                        "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED" -> {
                            processStatus.setConnected(true)
                        }
                        "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                            logger.debug("ACTION_GATT_DISCONNECTED received")
                            processStatus.setConnected(false)
                            isActive = false
                            // resetToIdle reports error 406 only if the exchange had not already
                            // reached IDLE.
                            resetToIdle()
                        }
                    }
                }
            }
        }
        ReceiverCompat.registerReceiver(context, receiver, VersionHandlerFactory.createGattIntentFilter())
    }

    override fun setKey(digitalKey: KeyData) {
        // The order matters: the key and receiver are set up first, then the session is reset and
        // the chain activated, and only then is the first event fired. Otherwise early broadcasts
        // or actions would see stale state.
        key = digitalKey
        isActive = true
        unregisterReceiver()
        registerReceiver()
        session.reset()
        session.setState(FlowPhase.IDLE)
        this.chain?.activate(true, session)
        // This moves IDLE to ENABLE_INDICATION, whose action enables indications and waits for the
        // descriptor-written broadcast.
        session.fireEvent(BleEvent.enableIndication)
    }

    /** Base teardown plus local session-state reset (does not touch the stored key). */
    override fun cancel() {
        super.cancel()
        // Setting IDLE here without reporting means a later disconnect finds the session idle, and
        // resetToIdle stays silent.
        session.setState(FlowPhase.IDLE)
    }

    /**
     * Reports the audit result when the lock accepted or rejected the key, otherwise
     * maps the result code to an error; then unregisters the receiver, marks the
     * process stopped, resets the session to IDLE and clears the stored key.
     */
    private fun onProcessOk(i: SessionData) {
        logger.debug("ENTER PROCESS_OK")
        // A missing audit result, trail or opResult at any step falls back to UNKNOWN_RESULT,
        // which takes the error branch.
        val tlvResult = i.getAuditResult()?.toAuditTrail()?.opResult?.let { ResponseValidator.fromCode(it) }
            ?: ResponseValidator.ValidationResult.UNKNOWN_RESULT
        if (tlvResult == ResponseValidator.ValidationResult.ACCEPTED || tlvResult == ResponseValidator.ValidationResult.REJECTED) {
            // The !! holds here because ACCEPTED or REJECTED can only come from a non-null audit
            // result.
            processCallback.onSuccess(i.getAuditResult()!!)
        } else {
            // opResult may be null here, so ErrorMapper receives null when no audit result was
            // parsed.
            processCallback.onError(ErrorMapper.toException(i.getAuditResult()?.toAuditTrail()?.opResult))
        }
        unregisterReceiver()
        processStatus.setProcessRunning(false)
        session.setState(FlowPhase.IDLE)
        // Clearing the key makes hasKey false, so a later error 406 is reported without a key.
        key = null
    }

    /**
     * Handles a [BleEvent.disconnect]: resets the session through [resetToIdle],
     * which reports the failure only from a non-IDLE state, then clears the stored key.
     */
    private fun onDisconnectRequest(i: SessionData) {
        // resetToIdle runs before the key is cleared, so the 406 error can still pass the key to
        // the callback.
        resetToIdle()
        key = null
    }
}

/** Posts [BleEvent.writeRandomSigned] to the session. */
private fun requestRandomSigned(i: SessionData) {
    // This is the entry action for READ_RANDOM_NONCE; it uses postEvent rather than the fireEvent
    // used elsewhere.
    i.postEvent(BleEvent.writeRandomSigned)
}
