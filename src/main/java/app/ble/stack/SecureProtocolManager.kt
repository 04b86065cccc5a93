/*
 * Runs the session layer for incoming packets. The first byte is a header whose bit 0x02 marks the
 * rest as AES-CBC encrypted and whose bit 0x01 marks a control packet. processPacket decrypts,
 * unpads and CRC-checks encrypted packets, then routes them. Control packets go to processControl,
 * which drives the READY, AUTH_STEP_1, IN_SESSION handshake through the state machine. Data
 * packets go to processData, which passes the payload to the CommandLayer and wraps its reply.
 * sessionKey and iv are shared by both directions, so packets must be handled strictly one after
 * another in arrival order.
 */
package app.ble.stack

import justin.logging.LoggerFactory
import java.security.SecureRandom

internal class SecureProtocolManager(private val justinManager: CommandLayer) {
    private val logger = LoggerFactory.getLogger(SecureProtocolManager::class.java)
    /**
     * Holds the getKeyN() key after handshake step 1, the key built from both randoms after step
     * 2, and whatever opcode 3 writes afterwards; every encrypt and decrypt reads it.
     */
    private lateinit var sessionKey: ByteArray
    /**
     * CBC chaining value shared by both directions: after each packet received or sent, it becomes
     * that packet's last 16 ciphertext bytes, so the next packet in either direction continues the
     * same chain.
     */
    private val iv = ByteArray(16)
    private val random = SecureRandom()

    private lateinit var stateMachine: StateChain<ProtocolMachine>
    /**
     * The state object moved by stateMachine; its currentLabel() is what processControl and
     * processData check before acting.
     */
    private lateinit var machineState: SecureProtocolManager.ProtocolMachine

    /**
     * randomA arrives from the peer in step 2 and randomB is generated here in step 1; both feed
     * the derived session key.
     */
    private lateinit var randomA: ByteArray
    private lateinit var randomB: ByteArray

    /**
     * The machine is built and started before any packet can arrive, so the first currentLabel()
     * is READY.
     */
    init {
        logger.info("Initializing Sorvane Security Protocol layer")
        setUpStateMachine()
        iv.fill(0)
        logger.info("Sorvane Security Protocol layer initialized")
    }

    private fun setUpStateMachine() {
        // As built, OpenSessStep1 moves READY to AUTH_STEP_1; from there OpenSessError returns to
        // READY and OpenSessCompleted ends in IN_SESSION. Nothing leaves IN_SESSION, so a later
        // step 1 packet fails its READY check.
        stateMachine = StateMachineBuilder.start(SspState.READY)
                .to(StateMachineBuilder.on(SessionEvent.OpenSessStep1).to(SspState.AUTH_STEP_1)
                        .or(StateMachineBuilder.on(SessionEvent.OpenSessError).to(SspState.READY).build(),
                                StateMachineBuilder.on(SessionEvent.OpenSessCompleted).end(SspState.IN_SESSION)))
                .withAction(FinalAction())

        machineState = ProtocolMachine()
        stateMachine.start(machineState)
    }

    fun processPacket(input: ByteArray): ByteArray {
        var output: ByteArray
        val isEncrypted: Boolean

        logger.info("SSP layer, treating packet: ".plus(Hex.toHexString(input)))
        // Needs at least the header and one more byte, since control packets read their opcode at
        // index 1.
        if(input.size < 2) throw ProtocolException("SSP Error - Invalid SSP packet size")

        // The header byte itself is never encrypted; bit 0x02 clear means the whole packet is
        // plaintext.
        isEncrypted = !isPlaintext(input)
        output = input
        if(isEncrypted) {
            // Order matters: the CRC sits just before the padding inside the encrypted body, so
            // padding must be removed before the CRC can be located.
            val decrypted = decryptPackage(input)
            output = removePadding(decrypted)
            // Three bytes is the least verifyCrc can split into header, content and a two-byte
            // CRC.
            if(output.size < 3) throw ProtocolException("SSP Error - Invalid SSP packet size")
            if(!verifyCrc(output)) throw ProtocolException("SSP Error - Invalid CRC")
            output = stripCrc(output)
        }

        // The control bit is read from the same header byte, which decryption leaves untouched.
        output =
                if(isControlPacket(output)) processControl(output, isEncrypted)
                else processData(output, isEncrypted)

        logger.info("SSP layer, responding packet: ".plus(Hex.toHexString(output)))
        return output
    }

    private fun processControl(packet: ByteArray, isEncrypted: Boolean): ByteArray {
        val output: ByteArray
        if(packet.size < 2) throw ProtocolException("SSP Error - Invalid SSP packet size")
        val opcode = packet[1]
        when {
            opcode == 0.toByte() -> {
                throw ProtocolException("SSP Error - Received SSPError Control packet")
            }

            opcode == 1.toByte() -> {
                // Step 1 is accepted only in READY and only in plaintext, because no key is shared
                // yet.
                if(machineState.currentLabel() as SspState != SspState.READY) {
                    throw ProtocolException("SSP Error - Inconsistent machine state")
                }
                if(isEncrypted) {
                    throw ProtocolException("SSP Error - SSPOpenSessionStep1 shouldn't have been encrypted")
                }

                // This key encrypts the step 1 reply and decrypts step 2; a null from getKeyN()
                // throws at the !!.
                sessionKey = justinManager.getKeyN()!!
                randomB = ByteArray(16)
                random.nextBytes(randomB)

                logger.info("KN: [hidden]")
                logger.info("SSP layer, Step 1, RandomB: [hidden]")

                // Reply body is [0x01, randomB(16)]. CRC over these 17 bytes gives 19 bytes, and
                // padToBlock gives 32 (0x80 at index 19). Encryption keeps 32, and the 0x03 header
                // makes 33.
                var preCrc = ByteArray(17)
                preCrc[0] = 0x01.toByte()
                System.arraycopy(randomB, 0, preCrc, 1, 16)

                val crc = computeCrc16(preCrc)
                logger.info("SSP layer, Step 1, crc: ".plus(Hex.toHexString(crc)))

                var beforeEncr = ByteArray(19)
                System.arraycopy(preCrc, 0, beforeEncr, 0, 17)
                System.arraycopy(crc, 0, beforeEncr, 17, 2)

                beforeEncr = padToBlock(beforeEncr)

                var afterEncr = encryptPayload(beforeEncr)
                // The next packet, in either direction, uses this last ciphertext block as its IV.
                System.arraycopy(afterEncr, afterEncr.size - 16, iv, 0, 16)
                logger.info("SSP layer, Step 1, IV is now: ".plus(toHexString(iv)))

                output = ByteArray(33)
                // 0x03 sets both the control bit and the encrypted bit.
                output[0] = 0x03.toByte()
                System.arraycopy(afterEncr, 0, output, 1, afterEncr.size)

                try {
                    // The machine reaches AUTH_STEP_1 only after the reply is built, so an earlier
                    // exception leaves it in READY.
                    stateMachine.process(SessionEvent.OpenSessStep1, machineState)

                } catch(ex: Exception) {
                    throw ProtocolException("SSP Error - SSPSetKeyValue shouldn't have been encrypted")
                }
            }

            opcode == 2.toByte() -> {
                if(machineState.currentLabel() as SspState != SspState.AUTH_STEP_1) {
                    throw ProtocolException("SSP Error - Inconsistent machine state")
                }
                if(!isEncrypted) {
                    throw ProtocolException("SSP Error - SSPOpenSessionStep2 should've been encrypted")
                }
                // After CRC stripping the layout is header, opcode, randomA at 2..17 and randomB'
                // at 18..33, giving 34 bytes.
                if(packet.size < 34) {
                    throw ProtocolException("SSP Error - Invalid SSP packet size")
                }

                randomA = ByteArray(16)
                System.arraycopy(packet, 2, randomA, 0, 16)
                logger.info("SSP layer, Step 2, RandomA: [hidden]")

                val randomBrec = ByteArray(16)
                System.arraycopy(packet, 18, randomBrec, 0, 16)
                logger.info("SSP layer, Step 2, RandomB': [hidden]")
                // sanity check
                val shiftedB = Hex.shift(randomB, ShiftDirection.RIGHT)
                for(i in 0 until 16) {
                    if(shiftedB!![i] != randomBrec[i]) {
                        throw ProtocolException("SSP Error - RandomB' mismatch")
                    }
                }

                // randomA is returned under the same shift so the peer can run the matching check.
                val shiftedA = Hex.shift(randomA, ShiftDirection.RIGHT)!!
                logger.info("SSP layer, Step 2, built RandomA': [hidden]")

                // start building the response
                var preCrc = ByteArray(17)
                preCrc[0] = 0x02.toByte()
                System.arraycopy(shiftedA, 0, preCrc, 1, shiftedA.size)

                // calculate 16 bit crc to append
                val crc = computeCrc16(preCrc)
                logger.info("SSP layer, Step 2, crc: ".plus(toHexString(crc)))

                var beforeEncr = ByteArray(19)
                System.arraycopy(preCrc, 0, beforeEncr, 0, 17)
                System.arraycopy(crc, 0, beforeEncr, 17, 2)

                beforeEncr = padToBlock(beforeEncr)

                // Still encrypted with the getKeyN() key, because sessionKey is replaced only
                // after this reply is built.
                var afterEncr = encryptPayload(beforeEncr)
                System.arraycopy(afterEncr, afterEncr.size - 16, iv, 0, 16)
                logger.info("SSP layer, Step 2, IV is now: ".plus(toHexString(iv)))

                output = ByteArray(33)
                output[0] = 0x03.toByte()
                System.arraycopy(afterEncr, 0, output, 1, afterEncr.size)

                try {
                    stateMachine.process(SessionEvent.OpenSessCompleted, machineState)

                } catch(ex: Exception) {
                    throw ProtocolException("SSP Error - SSPSetKeyValue shouldn't have been encrypted")
                }

                // Key is A[0..3] + B[0..3] + A[12..15] + B[12..15]. For A = a0..a15 and B =
                // b0..b15 this gives a0..a3 b0..b3 a12..a15 b12..b15. The iv carries over to the
                // new key unchanged.
                sessionKey = ByteArray(16)
                System.arraycopy(randomA, 0, sessionKey, 0, 4)
                System.arraycopy(randomB, 0, sessionKey, 4, 4)
                System.arraycopy(randomA, 12, sessionKey, 8, 4)
                System.arraycopy(randomB, 12, sessionKey, 12, 4)
                logger.info("SSP layer, Step 2, SessionKey will be: [hidden]")
            }

            opcode == 3.toByte() -> {
                if(machineState.currentLabel() as SspState != SspState.IN_SESSION) {
                    throw ProtocolException("SSP Error - Inconsistent machine state")
                }
                if(!isEncrypted) {
                    throw ProtocolException("SSP Error - SSPSetKeyValue should've been encrypted")
                }
                // Layout is header, opcode, one unread byte at index 2, then key bytes 3..18,
                // giving 19 bytes; the copy below overwrites sessionKey in place.
                if(packet.size < 19) {
                    throw ProtocolException("SSP Error - Invalid SSP packet size")
                }

                // change sessionKey
                System.arraycopy(packet, 3, sessionKey, 0, 16)
                logger.info("SSP layer, SetKeyValue, key will be': [hidden]")

                // prepare SetKeyValue response
                var preCrc = byteArrayOf(0x03.toByte())

                // calculate 16 bit crc to append
                val crc = computeCrc16(preCrc)

                // Reply body is [0x03] plus CRC, 3 bytes, padded to 16 with 0x80 at index 3. It is
                // encrypted under the key just written, so output is 17 bytes.
                var beforeEncr = ByteArray(3)
                System.arraycopy(preCrc, 0, beforeEncr, 0, preCrc.size)
                System.arraycopy(crc, 0, beforeEncr, preCrc.size, crc.size)

                beforeEncr = padToBlock(beforeEncr)

                val afterEncr = encryptPayload(beforeEncr)
                System.arraycopy(afterEncr, afterEncr.size - 16, iv, 0, 16)
                logger.info("SSP layer, SetKeyValue, IV is now: ".plus(toHexString(iv)))

                output = ByteArray(afterEncr.size + 1)
                output[0] = 0x03.toByte()
                System.arraycopy(afterEncr, 0, output, 1, afterEncr.size)

            }

            // Opcode 4 is checked against no state and must be plaintext. The reply uses plaintext
            // control header 0x01, echoes opcode 4, then two fixed bytes.
            opcode == 4.toByte() -> {
                if(isEncrypted) {
                    throw ProtocolException("SSP Error - SSPSetKeyValue shouldn't have been encrypted")
                }

                output = byteArrayOf(0x01.toByte(), 0x04.toByte(), 0x01.toByte(), 0x02.toByte())
            }

            else -> {
                throw ProtocolException("SSP Error - Unknown Control OpCode 0x".plus(toHexByte(opcode)))
            }
        }
        return output
    }

    private fun processData(packet: ByteArray, isEncrypted: Boolean): ByteArray {
        if(isEncrypted) {
            // Encrypted data needs IN_SESSION; plaintext data is forwarded in any state.
            if(machineState.currentLabel() != SspState.IN_SESSION) {
                throw ProtocolException("SSP Error - Encrypted data received without a session in progress")
            }
        }

        val output: ByteArray

        if(isEncrypted) {
            // The received header is echoed as the reply header, so the reply keeps the same
            // encrypted and data flags.
            val opcode = packet[0]
            var preCrc = ByteArray(packet.size - 1)
            System.arraycopy(packet, 1, preCrc, 0, packet.size - 1)
            // Everything after the header goes to processCommand, with true marking that it
            // arrived encrypted; the returned bytes form the reply body.
            preCrc = justinManager.processCommand(preCrc, true)

            var beforeEncr = ByteArray(preCrc.size + 2)
            System.arraycopy(preCrc, 0, beforeEncr, 0, preCrc.size)

            // The CRC covers only the reply body, matching verifyCrc, which reads content from
            // index 1 on the receiving side.
            val crc = computeCrc16(preCrc)
            System.arraycopy(crc, 0, beforeEncr, preCrc.size, crc.size)

            beforeEncr = padToBlock(beforeEncr)

            val afterEncr = encryptPayload(beforeEncr)
            System.arraycopy(afterEncr, afterEncr.size - 16, iv, 0, 16)
            logger.info("SSP layer, encrypted data processing, IV is now: ".plus(toHexString(iv)))

            output = ByteArray(afterEncr.size + 1)
            output[0] = opcode
            System.arraycopy(afterEncr, 0, output, 1, afterEncr.size)
        } else {
            val opcode = packet[0]
            var preCrc = ByteArray(packet.size - 1)
            System.arraycopy(packet, 1, preCrc, 0, packet.size - 1)
            // Plaintext replies get no CRC, no padding and no IV update.
            preCrc = justinManager.processCommand(preCrc, false)

            output = ByteArray(preCrc.size + 1)
            output[0] = opcode
            System.arraycopy(preCrc, 0, output, 1, preCrc.size)
        }

        return output
    }

    private fun isControlPacket(packet: ByteArray): Boolean {
        return (packet[0].toInt() and 0x01) == 0x01
    }

    // CRC-16 computed a nibble at a time, initial value 0x6363, low byte first
    private fun computeCrc16(data: ByteArray): ByteArray {
        var crc = 0x6363
        for(b in data) {
            // Each byte is folded low nibble first, then high nibble. Only the low four bits reach
            // each multiply, so negative bytes act like their unsigned values and crc never
            // exceeds 16 bits.
            val tmp = (crc shr 4) xor (((crc xor b.toInt()) and 0xf) * 0x1081)
            crc = (tmp shr 4) xor ((((b.toInt() shr 4) xor tmp) and 0xf) * 0x1081)
        }
        val value = 0xffff and crc
        return byteArrayOf((value and 0xff).toByte(), (value shr 8 and 0xff).toByte())
    }

    private fun isPlaintext(packet: ByteArray): Boolean {
        return (packet[0].toInt() and 0x02) != 0x02
    }

    private fun decryptPayload(data: ByteArray): ByteArray {
        try {
            // NoPadding means the data length must be a multiple of 16, or the cipher throws,
            // which is reported as a ProtocolException.
            return AesCipher.instance.decrypt(data, sessionKey, iv,
                    AesCipher.CipherMode.CBC, AesCipher.Padding.NoPadding)
        } catch(ex: Exception) {
            throw ProtocolException("SSP Error - decrypt error")
        }
    }

    // the CRC covers everything between the header byte and the last two bytes
    private fun verifyCrc(packet: ByteArray): Boolean {
        // Example: for a 19-byte packet the CRC is bytes 17..18 and the content is bytes 1..16;
        // the header is excluded.
        val receivedCrc = ByteArray(2)
        System.arraycopy(packet, packet.size - 2, receivedCrc, 0, 2)
        val content = ByteArray(packet.size - 3)
        System.arraycopy(packet, 1, content, 0, packet.size - 3)
        val calculatedCrc = computeCrc16(content)
        for(i in 0 until 2) {
            if(receivedCrc[i] != calculatedCrc[i]) {
                logger.error("SSP layer, incorrect CRC: ReceivedCrc " + toHexString(receivedCrc)
                        + ", - calculatedCRC: " + toHexString(calculatedCrc)
                        + " - receivedContent: " + toHexString(content))
                return false
            }
        }
        return true
    }

    private fun decryptPackage(packet: ByteArray): ByteArray {
        val ivAux = ByteArray(packet.size - 1)
        val output: ByteArray

        // The ciphertext is everything after the header byte.
        System.arraycopy(packet, 1, ivAux, 0, packet.size - 1)
        try {
            val decrypted = decryptPayload(ivAux)

            // CBC without padding keeps the length, so the output matches the packet size with the
            // header copied back in front.
            output = ByteArray(packet.size)
            output[0] = packet[0]
            System.arraycopy(decrypted, 0, output, 1, decrypted.size)

        } catch(ex: Exception) {
            throw ProtocolException("SSP Error - Cannot decrypt package")
        }

        // Runs only after decryption, which needs the old IV; the last 16 received ciphertext
        // bytes become the IV for the next packet.
        System.arraycopy(packet, packet.size - 16, iv, 0, 16)

        return output
    }

    private fun removePadding(decrypted: ByteArray): ByteArray {
        var i = decrypted.size - 1
        // Example: [h, 0x11, 0x22, 0x80, 0x00, 0x00] becomes [h, 0x11, 0x22]. Trailing zeros are
        // dropped even when no 0x80 precedes them.
        while(i >= 0 && decrypted[i] == 0.toByte()) i--
        if(i >= 0 && decrypted[i] == 0x80.toByte()) // remove that too
            i--
        return decrypted.copyOf(i + 1)
    }

    /**
     * Uses the key and iv current at call time; every caller then copies the last output block
     * into iv.
     */
    private fun encryptPayload(beforeEncr: ByteArray): ByteArray {
        try {
            return AesCipher.instance.encrypt(beforeEncr, sessionKey, iv,
                    AesCipher.CipherMode.CBC, AesCipher.Padding.NoPadding)
        } catch(ex: Exception) {
            throw ProtocolException("SSP Error - encrypt error")
        }
    }

    /*
     *  Padding applied before encrypting:
     *  if the data length is not a multiple of 16, the data is extended to the next
     *  multiple of 16 with a 0x80 byte followed by 0x00 bytes;
     *  otherwise a whole 16-byte block 0x80 0x00 ... 0x00 is appended.
     */
    private fun padToBlock(beforeEncr: ByteArray): ByteArray {
        val afterEncr: ByteArray

        if(beforeEncr.size % 16 != 0) {
            // padding, M is not a multiple of 16
            afterEncr = ByteArray(beforeEncr.size + (16 - beforeEncr.size % 16))
            afterEncr.fill(0) // fill with 0x00 for padding
            System.arraycopy(beforeEncr, 0, afterEncr, 0, beforeEncr.size)
            afterEncr[beforeEncr.size] = 0x80.toByte()
        } else {
            // set padding and concatenate a new 16-byte block
            val padding = ByteArray(16)
            padding.fill(0) // fill with 0x00
            padding[0] = 0x80.toByte()
            // Block-aligned input still gets a full extra block, so removePadding on the receiving
            // side always finds a 0x80 marker.
            afterEncr = transform(beforeEncr, padding)
        }
        return afterEncr
    }

    private fun stripCrc(output: ByteArray) = output.copyOf(output.size - 2)

    private enum class SspState : StateLabel {
        READY,
        AUTH_STEP_1,
        IN_SESSION;

        // The label is the enum constant's name.
        override fun label() = toString()
    }

    private inner class ProtocolMachine : SessionState()

    private enum class SessionEvent : EventLabel {
        OpenSessStep1,
        OpenSessCompleted,
        OpenSessError
    }

    companion object
}
