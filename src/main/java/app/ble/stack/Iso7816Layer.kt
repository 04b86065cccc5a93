/*
 * Wraps an HCE request/response stack in ISO 7816-4 command and response framing. process first
 * classifies each incoming command with parseType, then acts on the current state of a four-state
 * machine. Chained fragments are collected in pendingData. A complete request is run through
 * HceStackCoordinator.processApdu within the same call, and a response longer than the negotiated
 * chunk size is handed out piece by piece with 61xx status words on later calls. pendingData,
 * requestData, remainingResponse and chunkSize persist between calls, and each is only meaningful
 * in certain states. Any protocol or state violation resets both the coordinator and this layer
 * and answers 6F00.
 */
package app.ble.stack

import hce.session.JustinHceManager
import justin.logging.LoggerFactory

/**
 * Construction requires a non-null stackVersion and a non-null JustinHceManager.retrieveCallback;
 * if either is null, init throws NullPointerException through !!.
 */
internal open class Iso7816Layer(stackVersion: StackVersion?) : StackLayer {
    /**
     * Assigned inside buildStateMachine via also; every member that uses machine!! relies on init
     * having run that first.
     */
    private var machine: Iso7816Machine? = null
    private val stack: HceStackCoordinator
    private val transport = JustinHceManager.retrieveCallback
    private val log = LoggerFactory.getLogger(Iso7816Layer::class.java)

    // Upper bound for the response chunk sent per APDU
    private val maxResponseLength = 196

    // Reported as the remaining length (0xFF) when more than maxLe bytes remain
    private val lengthMarker = (-1).toByte()
    /**
     * Largest count one status byte can report; above it appendMoreDataStatus substitutes
     * lengthMarker.
     */
    private val maxLe = 255

    /**
     * A command with this CLA must carry INS multiIns, zero P1 and P2, and no Le byte; it is a
     * chained fragment whose data is buffered, not processed.
     */
    private val multiCla = 16.toByte()
    private val multiIns = (-62).toByte()
    /**
     * Together with simpleCla this INS marks GET_RESP; it is rejected in SELECTED and MULTI_RECV,
     * while MULTI_SEND returns the next chunk for any command that passes parseType.
     */
    private val getRespIns = (-64).toByte()

    // CLA byte of simple requests and GET RESPONSE
    private var simpleCla: Byte = 0

    // State
    private var pendingData: ByteArray? = null
    /**
     * Complete payload run by stack.processApdu in PROCESS; built either from one simple command
     * or from pendingData plus the closing fragment.
     */
    private var requestData: ByteArray? = null
    /**
     * Unsent tail of the last response, consumed chunkSize bytes per call in MULTI_SEND.
     */
    private var remainingResponse: ByteArray? = null
    /**
     * min(Le, maxResponseLength) taken from the request that started processing; it is -1 after a
     * reset, so it is only valid once a SIMPLE_REQ has been accepted.
     */
    private var chunkSize = -1

    init {
        log.debug("Initializing ISO-7816-4 layer")
        // Must run before resetState, which forces the state through machine!!.
        buildStateMachine()

        stack = HceStackCoordinator(stackVersion!!, this.transport!!)
        resetState()

        log.debug("ISO-7816-4 layer initialized")
    }

    /**
     * SELECTED is idle, MULTI_RECV collects fragments, PROCESS holds a request ready to run, and
     * MULTI_SEND drains a long response.
     */
    private enum class Iso7816State : StateLabel {
        SELECTED, MULTI_RECV, PROCESS, MULTI_SEND;

        override fun label(): String {
            return ""
        }
    }

    private enum class StackEvent : EventLabel {
        onDisconnected, onSelect, onMultiReq, onSimpleReq, onMultiRsp, onSimpleRsp
    }

    private inner class Iso7816Machine : SessionState()

    /**
     * Result of parseType; the current state decides which of these are accepted.
     */
    private enum class PacketType {
        GET_RESP, SIMPLE_REQ, MULTI_REQ
    }

    /**
     * Each nested withTransitions lists the events accepted from the state its enclosing
     * transition leads to. SELECTED goes to MULTI_RECV on onMultiReq or to PROCESS on onSimpleReq,
     * PROCESS ends in SELECTED or MULTI_SEND, and MULTI_SEND returns to SELECTED on onSimpleRsp.
     * onDisconnected leads back to SELECTED from MULTI_RECV, PROCESS and MULTI_SEND.
     */
    private fun buildStateMachine() {
        StateMachineBuilder.from(Iso7816State.SELECTED)
            .withTransitions(
                StateMachineBuilder.on(StackEvent.onMultiReq).to(Iso7816State.MULTI_RECV).withTransitions(
                    StateMachineBuilder.on(StackEvent.onSimpleReq).to(Iso7816State.PROCESS).select(),
                    StateMachineBuilder.on(StackEvent.onDisconnected).to(Iso7816State.SELECTED).select()
                ),
                StateMachineBuilder.on(StackEvent.onSimpleReq).to(Iso7816State.PROCESS).withTransitions(
                    StateMachineBuilder.on(StackEvent.onSimpleRsp).to(Iso7816State.SELECTED).select(),
                    StateMachineBuilder.on(StackEvent.onMultiRsp).to(Iso7816State.MULTI_SEND).withTransitions(
                        StateMachineBuilder.on(StackEvent.onSimpleRsp).to(Iso7816State.SELECTED).select(),
                        StateMachineBuilder.on(StackEvent.onDisconnected).to(Iso7816State.SELECTED).select()
                    ),
                    StateMachineBuilder.on(StackEvent.onDisconnected).to(Iso7816State.SELECTED).select()
                )
            ).withActions(FinalAction<Iso7816Machine>())
            .build(Iso7816Machine().also { machine = it })
    }

    /**
     * Returns the response APDU for one command. The loop makes a second pass only when a
     * SIMPLE_REQ has moved the machine into PROCESS, so a single call both accepts the request and
     * returns the coordinator's answer; every other path ends after one pass.
     */
    override fun process(input: ByteArray): ByteArray {
        // Default answer, kept if no branch sets another value.
        var responseData = unknownErrorStatus()
        var reEval = false
        while (!reEval) {
            reEval = true

            val currentState = machine!!.currentState() as Iso7816State
            try {
                // Parsed before the state switch, so even in PROCESS and MULTI_SEND, where the
                // type is not used, malformed input raises ProtocolException and resets the
                // session.
                val packetType = parseType(input)
                when (currentState) {
                    Iso7816State.SELECTED -> {
                        log.debug("ISO-7816-4 layer (SELECTED), treating data: " + Hex.toHex(input))

                        when (packetType) {
                            PacketType.MULTI_REQ -> {
                                log.debug("ISO-7816-4 layer (SELECTED), got MULTI_REQ")
                                // Lc is at offset 4 and the data starts at 5; parseType has
                                // already checked that the length is exactly Lc + 5, so the copy
                                // stays in bounds.
                                val lc = input[4].toInt() and 0xFF
                                if (lc < 1) {
                                    throw ProtocolException("Invalid Lc size!")
                                }
                                pendingData = ByteArray(lc)
                                System.arraycopy(input, 5, pendingData, 0, lc)

                                // Fragments are only acknowledged with 9000; nothing reaches the
                                // coordinator until a simple command closes the chain.
                                responseData = successStatus()
                                machine!!.fire(StackEvent.onMultiReq)
                            }

                            PacketType.SIMPLE_REQ -> {
                                log.debug("ISO-7816-4 layer (SELECTED), got SIMPLE_REQ")
                                // Le is the last byte, and zero is rejected. Example: Le 0xFF
                                // gives chunkSize min(255, 196) = 196.
                                val le = input[input.size - 1].toInt() and 0xFF
                                if (le < 1) {
                                    throw ProtocolException("Invalid Le size!")
                                }
                                chunkSize = le.coerceAtMost(maxResponseLength)
                                requestData = extractCommandData(input)
                                machine!!.fire(StackEvent.onSimpleReq)
                                // Forces a second pass through the loop, which now lands in
                                // PROCESS and runs the request.
                                reEval = false
                            }

                            PacketType.GET_RESP -> {
                                log.debug("ISO-7816-4 layer (SELECTED), got GET_RESP")
                                // No response is pending in SELECTED, so GET_RESP ends the session
                                // with 6F00 via the catch below.
                                throw ProtocolException("Invalid command!")
                            }
                        }
                    }

                    Iso7816State.MULTI_RECV -> {
                        log.debug("ISO-7816-4 layer (MULTI_RECV), treating data: " + Hex.toHex(input))

                        when (packetType) {
                            PacketType.MULTI_REQ -> {
                                log.debug("ISO-7816-4 layer (MULTI_REQ), got MULTI_REQ")
                                val lc = input[4].toInt() and 0xFF
                                if (lc < 1) {
                                    throw ProtocolException("Invalid Lc size!")
                                }

                                // Appends this fragment after the bytes gathered so far; the state
                                // stays MULTI_RECV until a simple command closes the chain.
                                val data = ByteArray(pendingData!!.size + lc)
                                System.arraycopy(pendingData, 0, data, 0, pendingData!!.size)
                                System.arraycopy(input, 5, data, pendingData!!.size, lc)
                                pendingData = data

                                responseData = successStatus()
                            }

                            PacketType.SIMPLE_REQ -> {
                                // The closing command uses the simple CLA; its data completes the
                                // buffered request and its Le sets the chunk size.
                                log.debug("ISO-7816-4 layer (MULTI_WRITE), got MULTI_WRITE")
                                val lc = input[4].toInt() and 0xFF
                                if (lc < 1) {
                                    throw ProtocolException("Invalid Lc size!")
                                }

                                val le = input[input.size - 1].toInt() and 0xFF
                                if (le < 1) {
                                    throw ProtocolException("Invalid Le size!")
                                }
                                chunkSize = le.coerceAtMost(maxResponseLength)

                                val data = ByteArray(pendingData!!.size + lc)
                                System.arraycopy(pendingData, 0, data, 0, pendingData!!.size)
                                System.arraycopy(input, 5, data, pendingData!!.size, lc)
                                requestData = data
                                // Cleared so that a later chain starts from an empty buffer.
                                pendingData = null

                                machine!!.fire(StackEvent.onSimpleReq)
                                reEval = false
                            }

                            PacketType.GET_RESP -> {
                                log.debug("ISO-7816-4 layer (MULTI_RECV), got GET_RESP")
                                throw ProtocolException("Invalid command!")
                            }
                        }
                    }

                    // Reached only on the second pass of the same call; the input is only logged,
                    // and the stored requestData is what gets executed.
                    Iso7816State.PROCESS -> {
                        log.debug("ISO-7816-4 layer (PROCESS), treating data: " + Hex.toHex(input))
                        val apduResponse = stack.processApdu(requestData!!)
                        val event: StackEvent?

                        if (apduResponse.size > chunkSize) {
                            // Pre-chop
                            val parcel = ByteArray(chunkSize)
                            // Example: a 500-byte response with chunkSize 196 sends bytes 0 to 195
                            // now and keeps 304 in remainingResponse, reported as 61 FF because
                            // 304 exceeds maxLe.
                            System.arraycopy(apduResponse, 0, parcel, 0, chunkSize)

                            remainingResponse =
                                ByteArray(apduResponse.size - chunkSize)
                            System.arraycopy(
                                apduResponse,
                                chunkSize,
                                remainingResponse,
                                0,
                                apduResponse.size - chunkSize
                            )

                            responseData =
                                appendMoreDataStatus(parcel, apduResponse.size - chunkSize)
                            event = StackEvent.onMultiRsp
                        } else {
                            // The response fits in one chunk, so all of it goes out with 9000 and
                            // the machine returns to SELECTED.
                            responseData = appendSuccessStatus(apduResponse)
                            event = StackEvent.onSimpleRsp
                        }
                        // Fired after responseData is set; if the machine rejects the event, the
                        // catch replaces the answer with 6F00.
                        machine!!.fire(event)
                        log.debug("ISO-7816-4 layer (PROCESS), responding data: " + Hex.toHex(responseData))
                    }

                    // Each further command, whatever its type, pulls the next chunk. Continuing
                    // the example, 304 remaining gives 196 bytes plus 61 6C (108), then the last
                    // 108 bytes with 9000.
                    Iso7816State.MULTI_SEND -> {
                        log.debug(
                            "ISO-7816-4 layer (MULTI_SEND), treating data: " + Hex.toHex(
                                input
                            )
                        )
                        if (remainingResponse!!.size > chunkSize) {
                            val parcel = ByteArray(chunkSize)
                            System.arraycopy(remainingResponse, 0, parcel, 0, chunkSize)

                            val rem =
                                ByteArray(remainingResponse!!.size - chunkSize)
                            System.arraycopy(
                                remainingResponse,
                                chunkSize,
                                rem,
                                0,
                                remainingResponse!!.size - chunkSize
                            )

                            responseData =
                                appendMoreDataStatus(parcel, remainingResponse!!.size - chunkSize)
                            // Replaced only after the status has been computed from the old size.
                            remainingResponse = rem
                        } else {
                            // Last chunk, possibly shorter than chunkSize; after onSimpleRsp the
                            // next command is handled in SELECTED again.
                            responseData = appendSuccessStatus(remainingResponse)
                            machine!!.fire(StackEvent.onSimpleRsp)
                        }

                        log.debug("ISO-7816-4 layer (MULTI_SEND), responding data: " + Hex.toHex(responseData))
                    }
                }
            } catch (svx: StackViolationException) {
                // Both failure kinds discard the coordinator's and this layer's session state and
                // answer 6F00; reEval is still true at this point, so the loop ends.
                log.error("ISO-7816-4 layer, event logic violation: " + svx.localizedMessage)
                stack.reset()
                resetState()
                responseData = unknownErrorStatus()
            } catch (pex: ProtocolException) {
                log.error("ISO-7816-4 layer, runtime exception: " + pex.localizedMessage)
                stack.reset()
                resetState()
                responseData = unknownErrorStatus()
            }
        }

        return responseData
    }

    /**
     * Classifies a command by CLA. With simpleCla, INS getRespIns with zero P1 and P2 and a
     * nonzero fifth byte is GET_RESP, and any other INS is a SIMPLE_REQ whose length must be 5
     * header bytes + Lc + one Le byte. With multiCla the length must be exactly 5 + Lc. Example:
     * Lc 10 means 16 bytes for a simple command and 15 for a fragment.
     */
    private fun parseType(command: ByteArray): PacketType {
        // Every branch reads offsets 0 to 4, so shorter input is rejected first.
        if (command.size < 5) {
            throw ProtocolException("Invalid ISO-7816-4 packet length")
        }

        val packetType: PacketType
        if (command[0] == simpleCla) {
            if (command[1] == getRespIns) {
                if (command[2].toInt() != 0) {
                    throw ProtocolException("Invalid ISO-7816-4 GET_REST P1 byte")
                } else if (command[3].toInt() != 0) {
                    throw ProtocolException("Invalid ISO-7816-4 GET_REST P2 byte")
                } else if ((command[4].toInt() and 0xFF) < 1) {
                    throw ProtocolException("Invalid ISO-7816-4 GET_REST Le byte")
                }

                packetType = PacketType.GET_RESP
            } else {
                val lc = command[4].toInt() and 0xFF
                if (lc < 1) {
                    throw ProtocolException("Invalid ISO-7816-4 SIMPLE_REQ Lc byte")
                } else if (command.size != lc + 6) {
                    throw ProtocolException("Unknown ISO-7816-4 command")
                }

                packetType = PacketType.SIMPLE_REQ
            }
        } else if (command[0] == multiCla) {
            if (command[1] != multiIns) {
                throw ProtocolException("Invalid ISO-7816-4 MULTI_REQ INS byte")
            } else if (command[2].toInt() != 0) {
                throw ProtocolException("Invalid ISO-7816-4 MULTI_REQ P1 byte")
            } else if (command[3].toInt() != 0) {
                throw ProtocolException("Invalid ISO-7816-4 MULTI_REQ P2 byte")
            }

            val lc = command[4].toInt() and 0xFF
            if (lc < 1) {
                throw ProtocolException("Invalid ISO-7816-4 MULTI_REQ Lc byte")
            } else if (command.size != lc + 5) {
                throw ProtocolException("Invalid ISO-7816-4 MULTI_REQ packet length")
            }

            packetType = PacketType.MULTI_REQ
        } else {
            throw ProtocolException("Invalid ISO-7816-4 packet")
        }

        return packetType
    }

    /**
     * Only notifies the coordinator; this layer's state and buffers are left as they are.
     */
    override fun disconnect() {
        stack.complete()
    }

    /**
     * Passes the value unchanged to stack.setStatusWord.
     */
    override fun setTimeout(timeoutS: Int) {
        stack.setStatusWord(timeoutS)
    }

    /**
     * Appends 61 and the remaining count to parcel. Counts above maxLe become lengthMarker, whose
     * toInt is -1 and whose toByte is 0xFF, so 304 becomes 61 FF while 108 becomes 61 6C.
     */
    private fun appendMoreDataStatus(parcel: ByteArray, remaining: Int): ByteArray {
        var remaining = remaining
        if (remaining > maxLe) {
            remaining = lengthMarker.toInt()
        }

        val response: ByteArray?
        val status = byteArrayOf(0x61.toByte(), remaining.toByte())

        response = ByteArray(parcel.size + status.size)
        System.arraycopy(parcel, 0, response, 0, parcel.size)
        System.arraycopy(status, 0, response, parcel.size, status.size)

        return response
    }

    /**
     * Appends 90 00 to parcel; a null parcel throws NullPointerException through !!.
     */
    private fun appendSuccessStatus(parcel: ByteArray?): ByteArray {
        val response: ByteArray?
        val success = byteArrayOf(0x90.toByte(), 0x00.toByte())

        response = ByteArray(parcel!!.size + success.size)
        System.arraycopy(parcel, 0, response, 0, parcel.size)
        System.arraycopy(success, 0, response, parcel.size, success.size)

        return response
    }

    /**
     * 6F00 is the ISO 7816-4 status word for an error without a precise diagnosis; it answers
     * every rejected command.
     */
    private fun unknownErrorStatus(): ByteArray {
        return byteArrayOf(0x6F.toByte(), 0x00.toByte())
    }

    /**
     * Bare 9000, used to acknowledge a buffered fragment.
     */
    private fun successStatus(): ByteArray {
        return byteArrayOf(0x90.toByte(), 0x00.toByte())
    }

    /**
     * Copies the Lc data bytes that start at offset 5; only called for a single simple command,
     * whose length parseType has already matched to Lc + 6.
     */
    private fun extractCommandData(command: ByteArray): ByteArray {
        if (command.size < 6) {
            throw ProtocolException("Trying to extract data but it's not long enough to have data!")
        }

        val lc = command[4].toInt() and 0xFF
        if (lc < 1) {
            throw ProtocolException("Trying to extract data but size is invalid!")
        }

        val data = ByteArray(lc)
        System.arraycopy(command, 5, data, 0, lc)

        return data
    }

    /**
     * Returns to SELECTED and drops buffered fragments, the pending response tail and the chunk
     * size; requestData keeps its last value.
     */
    private fun resetState() {
        machine!!.forceState(Iso7816State.SELECTED)
        pendingData = null
        remainingResponse = null
        chunkSize = -1
    }

    /**
     * Resets the coordinator and forces SELECTED but, unlike resetState, keeps pendingData,
     * remainingResponse and chunkSize.
     */
    override fun cleanUp() {
        log.info("ISO-7816-4 layer, performing full-stack cleanUp")
        stack.reset()
        machine!!.forceState(Iso7816State.SELECTED)
    }

    companion object {
        /**
         * Returns the fixed status word 66 00; as a companion member it needs no layer instance.
         */
        fun hardwareErrorStatus(): ByteArray {
            return byteArrayOf(0x66.toByte(), 0x00.toByte())
        }
    }
}
