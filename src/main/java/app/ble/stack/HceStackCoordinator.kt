package app.ble.stack

import hce.session.JustinHceManager
import justin.result.HexDataException
import justin.logging.Logger
import justin.logging.LoggerFactory
import justin.request.KeyRequest
import justin.request.ResponseValidator

open class HceStackCoordinator(private val stackVersion: StackVersion, private val keyRetriever: KeyRetriever) :
    OutputInstance, ApduHandler {
    private val logger: Logger = LoggerFactory.getLogger(HceStackCoordinator::class.java)

    private var keyId: String? = null // Used to detect key switches

    private var key: HexDataException? = null

    /**
     * Code reported when the key holds no usable audit value.
     */
    private var processStatusCode = 400

    private var keyParams: KeyRequest? = null

    private var protocolStack: Stack0100Layer? = null

    init {
        logger.debug("Initializing HceStackCoordinator layer")
        // Both 0100 and 0200 use Stack0100Layer. STACK_UNKNOWN and any other version leave
        // protocolStack null, so processApdu throws.
        when (stackVersion) {
            StackVersion.STACK_0100, StackVersion.STACK_0200 -> {
                protocolStack = Stack0100Layer(this, this)
                logger.debug("HceStackCoordinator booting JustIN Mobile Protocol v1")
            }
            StackVersion.STACK_UNKNOWN -> {
                logger.error("HceStackCoordinator error: Unknown stack version")
            }
            else -> {}
        }
        logger.debug("HceStackCoordinator layer initialized")
    }

    override fun loadKey(): HexDataException {
        throw UnsupportedOperationException("This version only supports rw keys")
    }

    /**
     * The first byte is skipped. 0100 yields only the primary id, and 0200 adds the secondary id.
     * Any parse failure becomes UnsupportedOperationException. For other versions params is null,
     * so the !! throws and this surfaces as ProtocolException.
     */
    override fun openSession(data: ByteArray): Pair<HexDataException, Boolean> {
        // Skip the first byte and parse the key parameters from the rest
        val params = runCatching {
            when (stackVersion) {
                StackVersion.STACK_0100 -> {
                    val bleSet = BleParameterSet(data.drop(1).toByteArray(), BleParameterVersion.VERSION_NFC_1)
                    KeyRequest(bleSet.getPrimaryId())
                }

                StackVersion.STACK_0200 -> {
                    val bleSet = BleParameterSet(data.drop(1).toByteArray(), BleParameterVersion.VERSION_NFC_2)
                    KeyRequest(bleSet.getPrimaryId(), bleSet.getSecondaryId())
                }

                else -> null
            }
        }.getOrElse {
            throw UnsupportedOperationException("This version only supports rw keys")
        }
        keyParams = params

        key = runCatching {
            keyRetriever.retrieve(params!!)
        }.getOrElse {
            throw ProtocolException("Cannot retrieve Key: KeyRetriever returned null")
        }
        // Stored here so finishSession can tell whether the key's id changed afterwards.
        keyId = key!!.getId()

        // The second value is the secure-mode flag as read at decode time.
        return Pair(key!!, JustinHceManager.isSecureMode())
    }

    open fun complete() {
        // Check the result of the process
        finishSession()
    }

    /**
     * Sets the process state code reported when no result data has been read
     *
     * @param value the state code to finish with
     */
    open fun setStatusWord(value: Int) {
        processStatusCode = value
    }


    /**
     * Converts bytes coming from HCE channel into JustIN Mobile protocol APDUs into JustIN Mobile
     * protocol responses
     *
     * @param input bytes coming from the RemoteLock HCE channel: APDUs
     * @return the response APDU to be sent as a result of the received APDU
     */
    open fun processApdu(input: ByteArray): ByteArray {
        return protocolStack?.process(input)
            ?: throw ProtocolException("HceStackCoordinator error: NO stack initialized")
    }

    /**
     * After this, processApdu throws until a new coordinator is created.
     */
    open fun reset() {
        protocolStack = null
    }

    /**
     * Decodes previously read (through HCE) AuditRecord and invokes the registered callback
     */
    private fun finishSession() {
        // Check existing key
        if (key == null) {
            logger.debug("HceStackCoordinator error: Process completed prior to obtaining a key")
            return
        }
        // Check data
        if (!key!!.hasTag(ByteId(TagConstants.auditDataTag()))) {
            logger.error("HceStackCoordinator error: Key doesn't contain no result nor audit data!")
            return
        }
        // Check recipient
        val receiver = JustinHceManager.getCallback()
        if (receiver == null) {
            logger.error("HceStackCoordinator error: No user callback defined!")
            return
        }
        // Check key params for key inmediate selection
        if (keyParams == null) {
            logger.error("HceStackCoordinator error: Unlocking failed prior to selecting a key!")
            return
        }
        // Retrieve Audit Data
        val tv = key!!.getTag(ByteId(TagConstants.auditDataTag()))
        val value = tv?.rawData
        // Detect key switching with the help of the key supplier
        if (!keyId!!.equals(key!!.getId(), ignoreCase = true)) {
            if (receiver is ExtendedProcessCallback)
                receiver.onDigitalKeyUpdated(key!!, keyParams!!)
        }
        // Check result code
        var finalCode = processStatusCode
        // A missing or empty audit value falls back to processStatusCode.
        if (tv != null && value != null && value.isNotEmpty()) {
            val auditRecord = AuditRecord(value)
            val code = auditRecord.toAuditTrail().opResult
            val validationResult = ResponseValidator.fromCode(code)
            // ACCEPTED and REJECTED are both delivered as onSuccess. Any other code goes to
            // onError with the record's own code.
            if (validationResult == ResponseValidator.ValidationResult.ACCEPTED || validationResult == ResponseValidator.ValidationResult.REJECTED) {
                // Device results are fine
                receiver.onResult(auditRecord.toAuditTrail())
                return
            }
            finalCode = auditRecord.toAuditTrail().opResult
        }
        receiver.onError(ErrorMapper.toException(finalCode))
    }

}
