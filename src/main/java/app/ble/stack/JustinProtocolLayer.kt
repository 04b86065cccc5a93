/*
 * Handles request packets for a tag-access protocol: the first byte picks the command (0x00 OPEN,
 * 0x01 CLOSE, 0x02 READ TAG, 0x03 WRITE TAG), and the reply starts with a one-byte result code
 * that may be followed by data. A two-state machine gates the commands. READY accepts only OPEN,
 * which fires a move to CONNECTED; there CLOSE fires a move back to READY, and READ TAG and WRITE
 * TAG work on the tag collection held in `key`. OPEN gets `key` and the session flag from
 * `outputInstance`, or `key` is loaded at construction when the coordinator is not an
 * `HceStackCoordinator`. Reads and writes check each tag's GATT-style property flags against the
 * session, writes to the audit tags go through audit-trail encoding, and CLOSE writes its result
 * byte into the audit tag.
 */
package app.ble.stack

import justin.logging.Logger
import justin.logging.LoggerFactory

class JustinProtocolLayer (private val mStateCoordinator: ApduHandler, private val outputInstance: OutputInstance) {
    private enum class StateEvent : EventLabel {
        OnOpen, OnClose
    }

    /**
     * Each code is sent as the first response byte: SUCCESS 0x00, GENERIC_ERROR 0x01, NOT_FOUND
     * 0x02.
     */
    private enum class ResultCode(val code: Byte) {
        SUCCESS(0x00), GENERIC_ERROR(0x01), NOT_FOUND(0x02)
    }

    private enum class NfcState : StateLabel {
        READY, CONNECTED;

        override fun label(): String {
            return "nfs_state"
        }
    }

    private enum class CommandType {
        Open, Close, ReadTag, WriteTag
    }

    private inner class ProtocolState : SessionState()

    /**
     * Tag collection for the current session, set by `openSession` or by `loadKey` in
     * `initStateMachine`. While it is null, every key-dependent helper throws ProtocolException.
     */
    private var key: TagCollection? = null

    /**
     * Session flag from the last successful OPEN, or true after the key loads at init. A failed
     * OPEN leaves it unchanged. `writeTagData` reads it to decide whether plain tags may be
     * written.
     */
    private var inSession = false
    /**
     * Both are created in `initStateMachine` during construction, and `processCommand`
     * dereferences them with `!!`, so they must stay non-null after init.
     */
    private var stateMachine: StateChain<ProtocolState>? = null
    private var state: ProtocolState? = null
    private var logger: Logger = LoggerFactory.getLogger(JustinProtocolLayer::class.java)

    @Throws(ProtocolException::class)
    private fun parseCommand(input: ByteArray): CommandType{
        if (input.isEmpty()) {
            throw ProtocolException("Invalid JustIN Mobile Protocol Command size")
        } else if (input[0] == 0x00.toByte()) {
            logger.info("JustIN Mobile Protocol layer, identified command OPEN for packet: " + toHexString(input))
            return CommandType.Open
        } else if (input[0] == 0x01.toByte()) {
            logger.info("JustIN Mobile Protocol layer, identified command CLOSE for packet: " + toHexString(input))
            return CommandType.Close
        } else if (input[0] == 0x02.toByte()) {
            logger.info("JustIN Mobile Protocol layer, identified command READ TAG for packet: " + toHexString(input))
            return CommandType.ReadTag
        } else if (input[0] == 0x03.toByte()) {
            logger.info("JustIN Mobile Protocol layer, identified command WRITE TAG for packet: " + toHexString(input))
            return CommandType.WriteTag
        } else {
            throw ProtocolException("Invalid JustIN Mobile Protocol Command Tag")
        }
    }

    @Throws(ProtocolException::class)
    private fun processOpResultCode(input: ByteArray): ResultCode {
        if (key == null) throw ProtocolException("No key is present")
        if (input.size > 1) updateOpResult(input[1])
        return ResultCode.SUCCESS
    }

    @Throws(ProtocolException::class)
    private fun updateOpResult(opResult: Byte) {
        if (key == null) throw ProtocolException("Key wasn't retrieved on initialization")
        try {
            val tag = TagConstants.instance
            val opTag = key!!.getTag(ByteId(tag.auditTag))!!
            val opTagRawData = opTag.rawData
            if (opTagRawData.isEmpty()) opTag.rawData = byteArrayOf(opResult)
                else {
                    opTagRawData[0] = opResult
                    opTag.rawData = opTagRawData
            }
            key!!.addTag(opTag)
            logger.info("JustIN Mobile Protocol layer, updateOpResult set as $opResult")
        } catch (e: Exception) {
            logger.error("JustIN Mobile Protocol layer," + "updateOpResult: " + e.localizedMessage)
        }
    }

    @Throws(ProtocolException::class)
    private fun getTagData(tagId: ByteId, isInsideSession: Boolean): Pair<ResultCode, ByteArray> {
        if (key == null) throw ProtocolException("Key wasn't initialized")
        logger.info("JustIN Mobile Protocol layer (getTagData)")
        val tag = key!!.getTag(tagId)
        if (tag == null) {
            logger.info("JustIN Mobile Protocol layer (getTagData): Tag doesn't exist in key")
            return Pair(ResultCode.NOT_FOUND, byteArrayOf(0x00))
        }
        if (tag.isSecured) {
            logger.info("JustIN Mobile Protocol layer (getTagData - " + toHexString(tag.identifier.value) + "): Sending " + tag.valueHex)
            return Pair(ResultCode.SUCCESS, tag.rawData)
        } else if (tag.properties!!.contains(GattCharacteristic.CharacteristicProperty.READABLE)) {
            if (!isInsideSession && !tag.properties.contains(
                    GattCharacteristic.CharacteristicProperty.READ_WITHOUT_SECURITY
                )
            ) {
                logger.info("JustIN Mobile Protocol layer (getTagData - " + toHexString(tag.identifier.value) +
                        "): READ_WITHOUT_SECURITY flag missing while not in a session")
                return Pair(ResultCode.GENERIC_ERROR, byteArrayOf(0x00))
            } else {
                logger.info("JustIN Mobile Protocol layer (getTagData - " + toHexString(tag.identifier.value) +
                        "): Sending " + tag.valueHex)
                return Pair(ResultCode.SUCCESS, tag.rawData)
            }
        } else {
            logger.info("JustIN Mobile Protocol layer (getTagData - " + toHexString(tag.identifier.value) + "): Tag not readable")
            return Pair(ResultCode.NOT_FOUND, byteArrayOf(0x00))
        }
    }

    @Throws(ProtocolException::class)
    private fun readTag(incomingApdu: ByteArray, isInsideSession: Boolean): Pair<ResultCode, ByteArray> {
        // `validateReadTag` has already enforced exactly two bytes, so byte 1 is the one-byte tag
        // id.
        if (key == null) throw ProtocolException("No key is present or requested tag is not valid")
        return getTagData(ByteId(byteArrayOf(incomingApdu[1])), isInsideSession)
    }

    @Throws(ProtocolException::class)
    private fun writeTagData(tagId: ByteId, value: ByteArray, isInsideSession: Boolean): ResultCode {
        if (key == null) throw ProtocolException("Key wasn't retrieved on initialization")
        logger.info("JustIN Mobile Protocol layer (writeTagData)")
        val tag = key!!.getTag(tagId)
        if (tag == null) {
            logger.info("JustIN Mobile Protocol layer (writeTagData): Invalid tagNum code")
            return ResultCode.NOT_FOUND
        }
        if (tag.isSecured) {
            logger.info("JustIN Mobile Protocol layer (writeTagData - " + toHexString(tag.identifier.value) + "): Forbidden")
            return ResultCode.GENERIC_ERROR
        } else if (tag.properties!!.contains(GattCharacteristic.CharacteristicProperty.WRITABLE)) {
            if (!isInsideSession && !tag.properties.contains(
                    GattCharacteristic.CharacteristicProperty.WRITE_WITHOUT_SECURITY
                )
            ) {
                logger.info("JustIN Mobile Protocol layer (writeTagData - " + toHexString(tag.identifier.value) + "): WRITE_WITHOUT_SECURITY flag missing while not in a session")
                return ResultCode.GENERIC_ERROR
            } else {
                val tagConstants = TagConstants.instance
                // The audit tag is accepted whatever the `inSession` field holds. Other tags need
                // that field to be true, unless the requested id is the legacy audit tag.
                if (tag.identifier == ByteId(tagConstants.auditTag)) {
                    updateAudit(value)
                    return ResultCode.SUCCESS
                } else if (inSession || tagId == ByteId(tagConstants.legacyAuditTag)) {
                    logger.info("JustIN Mobile Protocol layer (writeTagData - " +
                            toHexString(tag.identifier.value) + ")" + ": Got " +
                            toHexString(value))
                    // The legacy audit tag is reformatted by `updateLegacyAudit`. Any other tag
                    // stores the value as is and is put back into the collection through `addTag`.
                    when (tag.identifier) {
                        ByteId(tagConstants.legacyAuditTag) -> updateLegacyAudit(value)
                        ByteId(tagConstants.auditTag) -> updateAudit(value)
                        else -> {
                            tag.rawData = value
                            key!!.addTag(tag)
                        }
                    }
                    return ResultCode.SUCCESS
                } else {
                    logger.info("JustIN Mobile Protocol layer (writeTagData - " + toHexString(tag.identifier.value) + "): R/W operation not enabled")
                    return ResultCode.NOT_FOUND
                }
            }
        } else {
            logger.info("JustIN Mobile Protocol layer (writeTagData - " + toHexString(tag.identifier.value) + "): Tag not writable")
            return ResultCode.NOT_FOUND
        }
    }

    @Throws(ProtocolException::class)
    private fun writeTag(incomingApdu: ByteArray, isInsideSession: Boolean): ResultCode {
        if (key == null) throw ProtocolException("No key is present or requested tag is not valid")
        // The layout is [0x03, tagId, data...]. For example, [0x03, 0x10, 0xAA, 0xBB] writes
        // [0xAA, 0xBB] to tag 0x10. A two-byte packet writes an empty array, since
        // `validateWriteTag` only requires at least two bytes.
        val tagId = ByteId(byteArrayOf(incomingApdu[1]))
        val data = ByteArray(incomingApdu.size - 2)
        System.arraycopy(incomingApdu, 2, data, 0, incomingApdu.size - 2)
        return writeTagData(tagId, data, isInsideSession)
    }

    @Throws(ProtocolException::class)
    private fun readKeyN(): ByteArray {
        val tagId = ByteId(TagConstants.instance.keyNTag)
        // Throws both when no key is loaded and when the key lacks the keyN tag, so callers never
        // get an empty placeholder.
        return if (key == null || key!!.getTag(tagId) == null) throw ProtocolException("Key wasn't initialized")
            else {
            val tag = key!!.getTag(tagId)!!
            tag.rawData
        }
    }

    /**
     * Each of these status encoders gives a one-byte reply holding only the code. For example,
     * NOT_FOUND becomes [0x02].
     */
    private fun encodeCloseStatus(opResult: ResultCode): ByteArray {
        return byteArrayOf(opResult.code)
    }

    private fun openSession(input: ByteArray): ResultCode {
        // `outputInstance.openSession` returns the key and the session flag as a pair. On any
        // exception the key is cleared, so later READ, WRITE and CLOSE commands throw
        // ProtocolException until a new OPEN succeeds.
        try {
            val result = outputInstance.openSession(input)
            key = result.first
            inSession = result.second
            return ResultCode.SUCCESS
        } catch (ge: Exception) {
            logger.info("Failed processing OPEN Command: " + ge.localizedMessage)
            key = null
            return ResultCode.NOT_FOUND
        }
    }

    @Throws(ProtocolException::class)
    private fun updateAudit(auditAndOpResult: ByteArray?) {
        // These size and key checks throw to the caller. Failures inside the try are only logged,
        // so a WRITE TAG to the audit tag still reports SUCCESS.
        if (key == null) throw ProtocolException("Key wasn't retrieved on initialization")
        if (auditAndOpResult == null ||
            auditAndOpResult.isEmpty()) throw ProtocolException("Invalid audit and opResult size")
        try {
            val tag = TagConstants.instance
            val opTag = key!!.getTag(ByteId(tag.auditTag))
            // The payload is parsed by `AuditTrailData`, and its `rawData` replaces the whole
            // audit tag content, including the op-result byte that CLOSE writes.
            val audData = AuditTrailData(auditAndOpResult)
            opTag!!.rawData = audData.rawData
            key!!.addTag(opTag)
        } catch (e: Exception) {
            logger.error("JustIN Mobile Protocol layer," +
                    " updateAudit: " + e.localizedMessage)
        }
    }

    @Throws(ProtocolException::class)
    private fun updateLegacyAudit(auditAndOpResult: ByteArray?) {
        if (key == null) throw ProtocolException("Key wasn't retrieved on initialization")
        // Legacy audit payloads must be exactly 29 bytes, because they are split at fixed offsets
        // 0–13 and 13–29.
        if (auditAndOpResult == null ||
            auditAndOpResult.size != 29) throw ProtocolException("Invalid legacy audit size")
        try {
            val tag = TagConstants.instance
            val opTag = key!!.getTag(ByteId(tag.auditTag))!!
            val rawData = opTag.rawData
            // First 13 bytes go to item 2, the remaining 16 bytes to item 1
            val itemList = arrayListOf(
                Tlv(
                    2, auditAndOpResult.copyOfRange(
                        0, 13
                    )
                ),
                Tlv(
                    1, auditAndOpResult.copyOfRange(
                        13, 29
                    )
                )
            )
            // The current op-result byte from the audit tag is kept and encoded in front of the
            // new items. If the tag is still empty, 0x00 is used.
            val opResultByte = if(rawData.isNotEmpty()) rawData[0] else 0x00
            val dataByte = ByteEncoder.encode(opResultByte, encodeTags(itemList))
            val audData = AuditTrailData(dataByte)
            opTag.rawData = audData.rawData
            key!!.addTag(opTag)
        } catch (e: Exception) {
            logger.error("JustIN Mobile Protocol layer," +
                    " updateAudit: " + e.localizedMessage)
        }
    }

    /**
     * Data follows the code byte only on SUCCESS. For example, (SUCCESS, [0xAA, 0xBB]) gives
     * [0x00, 0xAA, 0xBB], while (NOT_FOUND, [0x00]) gives just [0x02].
     */
    private fun buildResponse(response: Pair<ResultCode, ByteArray>): ByteArray {
        val protocolResult = byteArrayOf(response.first.code)
        if (response.first != ResultCode.SUCCESS) {
            return protocolResult
        }
        val result = ByteArray(1 + response.second.size)
        System.arraycopy(protocolResult, 0, result, 0, 1)
        System.arraycopy(response.second, 0, result, 1, response.second.size)
        return result
    }

    private fun encodeOpenStatus(opResult: ResultCode): ByteArray {
        return byteArrayOf(opResult.code)
    }

    private fun encodeWriteStatus(opResult: ResultCode): ByteArray {
        return byteArrayOf(opResult.code)
    }

    private fun validateOpen(incomingApdu: ByteArray): ResultCode {
        // OPEN needs at least 9 bytes. The whole packet, command byte included, is passed on to
        // `outputInstance.openSession`.
        return if (incomingApdu.size < 9) {
            logger.info("Invalid OPEN size")
            ResultCode.GENERIC_ERROR
        } else if (incomingApdu[0] != 0x00.toByte()) {
            logger.info("Invalid OPEN Command value")
            ResultCode.GENERIC_ERROR
        } else ResultCode.SUCCESS
    }

    private fun validateReadTag(incomingApdu: ByteArray): ResultCode {
        // READ TAG must be exactly [0x02, tagId].
        return if (incomingApdu.size != 2) {
            logger.info("Invalid READ TAG size")
            ResultCode.GENERIC_ERROR
        } else if (incomingApdu[0] != 0x02.toByte()) {
            logger.info("Invalid READ TAG Command value")
            ResultCode.GENERIC_ERROR
        } else ResultCode.SUCCESS
    }

    private fun validateWriteTag(incomingApdu: ByteArray): ResultCode {
        // WRITE TAG needs the command byte and a tag id, and the payload may be empty.
        return if (incomingApdu.size < 2) {
            logger.info("Invalid WRITE TAG size")
            ResultCode.GENERIC_ERROR
        } else if (incomingApdu[0] != 0x03.toByte()) {
            logger.info("Invalid WRITE TAG Command value")
            ResultCode.GENERIC_ERROR
        } else ResultCode.SUCCESS
    }

    private fun validateClose(incomingApdu: ByteArray): ResultCode {
        // CLOSE must be exactly [0x01, opResult]. The second byte becomes the audit op result.
        if (incomingApdu.size != 2) {
            logger.info("Invalid CLOSE size")
            return ResultCode.GENERIC_ERROR
        }
        if (incomingApdu[0] != 0x01.toByte()) {
            logger.info("Invalid CLOSE Command value")
            return ResultCode.GENERIC_ERROR
        }
        return ResultCode.SUCCESS
    }

    @Throws(
        ProtocolException::class
    )
    /**
     * Routes a packet by current state and command, and returns the encoded reply.
     * ProtocolException from parsing or from the helpers passes through unchanged. Only
     * StackViolationException from the state machine is turned into a ProtocolException.
     */
    fun processCommand(input: ByteArray, isInsideSession: Boolean): ByteArray {
        var response: ByteArray
        logger.info("JustIN Mobile Protocol layer, identifying command for packet: " + toHexString(input))
        val command = parseCommand(input)
        try {
            when (state!!.stateLabel as NfcState) {
                NfcState.READY -> {
                    if (command == CommandType.Open) {
                        logger.info("JustIN Mobile Protocol layer, treating OPEN command: " + toHexString(input))
                        val intermediateResult = validateOpen(input);
                        response = if (intermediateResult == ResultCode.SUCCESS) {
                            val processingResult = openSession(input)
                            encodeOpenStatus(processingResult)
                        }
                        else buildResponse(Pair(intermediateResult, byteArrayOf()))
                        logger.info("JustIN Mobile Protocol layer, responding to OPEN command: " + toHexString(response))
                        // OnOpen is fired whatever the OPEN result was, so any OPEN received in
                        // READY leads to CONNECTED under the transitions built in
                        // `initStateMachine`.
                        stateMachine!!.fire(StateEvent.OnOpen, state)
                    } else {
                        // In READY, every command other than OPEN gets [0x01] and leaves the state
                        // as it is.
                        response = encodeOpenStatus(ResultCode.GENERIC_ERROR)
                        logger.info("JustIN Mobile Protocol layer, received something aside from OPEN when READY")
                    }
                }
                NfcState.CONNECTED -> {
                    response = when (command) {
                        // A repeated OPEN while CONNECTED is refused with [0x01] and does not
                        // re-run `openSession`.
                        CommandType.Open -> encodeOpenStatus(ResultCode.GENERIC_ERROR)
                        CommandType.Close -> {
                            logger.info("JustIN Mobile Protocol layer, treating CLOSE command: " + toHexString(input))
                            val intermediateResult = validateClose(input)
                            val returnOPResult =
                                if (intermediateResult == ResultCode.SUCCESS) {
                                    processOpResultCode(input)
                                }
                                else intermediateResult
                            val encoded = encodeCloseStatus(returnOPResult)
                            logger.info("JustIN Mobile Protocol layer, responding to CLOSE command: " + toHexString(encoded))
                            // OnClose is fired even when validation failed, so any CLOSE returns
                            // the machine to READY.
                            stateMachine!!.fire(StateEvent.OnClose, state)
                            encoded
                        }
                        CommandType.ReadTag -> {
                            logger.info("JustIN Mobile Protocol layer, treating READ TAG command: " + toHexString(input))
                            val intermediateResult = validateReadTag(input);
                            // A failed validation yields [0x01] through `buildResponse`. A valid
                            // request yields the lookup's code, plus the tag data on success.
                            val readResult = if (intermediateResult == ResultCode.SUCCESS) {
                                readTag(input, isInsideSession)
                            } else Pair(intermediateResult, byteArrayOf(0x00))
                            val arrayResponse = buildResponse(readResult)
                            logger.info("JustIN Mobile Protocol layer, responding to READ TAG command: " + toHexString(arrayResponse))
                            arrayResponse
                        }
                        CommandType.WriteTag -> {
                            logger.info("JustIN Mobile Protocol layer, treating WRITE TAG command: " + toHexString(input))
                            val intermediateResult = validateWriteTag(input);
                            val writeResult = if(intermediateResult === ResultCode.SUCCESS) {
                                writeTag(input, isInsideSession)
                            }
                            else intermediateResult
                            val arrayResponse = encodeWriteStatus(writeResult)
                            logger.info("JustIN Mobile Protocol layer, responding to WRITE TAG command: " + toHexString(arrayResponse))
                            arrayResponse
                        }
                    }
                }
            }
        } catch (e: StackViolationException) {
            logger.error("Invalid event, logic violation: " + e.localizedMessage)
            throw ProtocolException(e.localizedMessage.toString())
        }
        return response
    }

    fun getKeyN(): ByteArray? {
        // Fails fast when no session key is loaded. `readKeyN` also throws if the key has no keyN
        // tag.
        if (key == null) throw ProtocolException("No key selected, cannot provide kN")
        return readKeyN()
    }

    private fun initStateMachine() {
        // Transitions are READY→CONNECTED on OnOpen and CONNECTED→READY on OnClose. Both are
        // attached to the same `state` object that `processCommand` later reads.
        val configBuilder = StateMachineBuilder.from(NfcState.READY)
        val closeTransition = StateMachineBuilder.on(StateEvent.OnClose).to(NfcState.READY).build()
        val openTransition = StateMachineBuilder.on(StateEvent.OnOpen).to(NfcState.CONNECTED).join(closeTransition)
        stateMachine = configBuilder.transitions(openTransition).build(FinalAction())
        state = ProtocolState()
        stateMachine!!.start(state)

        // Outside HCE the session is opened right away and the key is loaded
        if (mStateCoordinator !is HceStackCoordinator){
            // On this path OnOpen is bound straight away, and if `loadKey` fails, `key` stays
            // null, so key-dependent commands throw until an OPEN loads a key.
            stateMachine!!.bindEvent(StateEvent.OnOpen, state)
            try {
                key = outputInstance.loadKey()
                inSession = true
            } catch (e: Exception) {
                logger.info("Failed retrieving Key: " + e.localizedMessage)
                this.key = null
            }
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so this block comes after `logger` and the
     * other fields are set. `initStateMachine` relies on that, because it logs and assigns `key`.
     */
    init {
        logger.info("Initializing JustIN Mobile Protocol layer")
        initStateMachine()
        logger.info("JustIN Mobile Protocol layer initialized")
    }

    companion object

}
