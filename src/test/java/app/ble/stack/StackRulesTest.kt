/*
 * Checks the unlock stack's building blocks one at a time under Robolectric: TLV encoding and
 * parsing, the SSP frame exchange of Stack0100Layer against a lock object, parsing of version
 * parameters, mapping of result codes, and a state machine's transitions, handlers and entry
 * actions. Each test builds its own objects, so the tests share no state.
 */
package app.ble.stack

import android.util.Base64
import justin.request.ResponseValidator
import justin.request.ResponseValidator.ValidationResult
import justin.result.HexDataException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.unlock.UnlockLock
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The rules the unlock stack rests on: TLV coding, SSP frames, versions, results, state machine. */
@RunWith(RobolectricTestRunner::class)
class StackRulesTest {
    private fun hex(b: ByteArray) = Hex.toHexString(b)

    @Test
    fun tlvLengthsAndTagsEncodeAndParseBack() {
        val codec = TlvCodec()
        // The first TLV takes a 4-byte header plus 300 data bytes, so the second TLV starts at
        // offset 304, which the tag check below relies on.
        val long = Tlv(5, ByteArray(300))
        val encoded = codec.encodeAll(listOf(long, Tlv(200, byteArrayOf(7))))
        assertEquals("C582012C", hex(encoded.copyOf(4)))               // length 300 in long form
        assertEquals("DF814801" + "07", hex(encoded.copyOfRange(304, encoded.size))) // tag 200 in long form
        // Parsing the encoded list must give back both tags in order and the full 300-byte length.
        val parsed = codec.parseAll(encoded)
        assertEquals(listOf(5L, 200L), parsed.map { it.tag })
        assertEquals(300, parsed[0].length)
        // A truncated TLV ends the list; the ones before it stay.
        assertEquals(1, codec.parseAll(byteArrayOf(0xC1.toByte(), 1, 9, 0xC2.toByte(), 5, 1)).size)
    }

    @Test
    fun sspFramesAreCrcCheckedAndEncryptedWithTheKeysKn() {
        val lock = UnlockLock()
        val key = HexDataException(lock.digitalKey())
        val stack = Stack0100Layer(object : ApduHandler {}, object : OutputInstance {
            override fun loadKey() = key
            override fun openSession(data: ByteArray) = throw UnsupportedOperationException()
        })
        assertEquals("01040102", hex(stack.process(byteArrayOf(1, 4))))
        // The step 1 answer is one header byte followed by 32 encrypted bytes, which are decrypted
        // below with the lock's keyN.
        val step1 = stack.process(byteArrayOf(1, 1))
        assertEquals(33, step1.size)
        assertEquals(3, step1[0].toInt())
        val plain = Cipher.getInstance("AES/CBC/NoPadding")
            .apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(lock.keyN, "AES"), IvParameterSpec(ByteArray(16))) }
            .doFinal(step1.copyOfRange(1, 33))
        assertEquals(1, plain[0].toInt())
        // Bytes 17 and 18 must hold the CRC of bytes 0 to 16, as the lock's own crc computes it.
        assertArrayEquals(UnlockLock.crc(plain.copyOf(17)), plain.copyOfRange(17, 19))
        assertEquals(0x80.toByte(), plain[19])
        // A step 2 whose CRC does not match is refused.
        try {
            // The frame is header byte 3 and 48 zero bytes; fail() runs only if process returns
            // normally instead of throwing ProtocolException.
            stack.process(byteArrayOf(3) + ByteArray(48))
            fail()
        } catch (e: ProtocolException) {
        }
    }

    @Test
    fun versionsPickTheirHandler() {
        // For version 1 the checksum is the first four hex digits of the parameter string.
        assertEquals("0100", BleParameters("010001", BleVersion.VERSION_BLE_1).checksum)
        // Version 2 parameters yield an extra part whose installation and unit ids are read from
        // the tail of the string.
        val v2 = BleParameters("010001C0080102030405060708C10400000009", BleVersion.VERSION_BLE_2)
        assertEquals("0102030405060708", v2.extra!!.installationId)
        assertEquals("00000009", v2.extra!!.unitId)
        assertTrue(VersionHandlerFactory.isSupportedVersion("0100"))
        assertFalse(VersionHandlerFactory.isSupportedVersion("0300"))
        try {
            // One byte more than the valid version 1 string above is rejected with
            // IllegalArgumentException.
            BleParameters("01000100", BleVersion.VERSION_BLE_1)
            fail()
        } catch (e: IllegalArgumentException) {
        }
    }

    @Test
    fun resultsAndErrorsMapByCode() {
        assertEquals(ValidationResult.ACCEPTED, ResponseValidator.validate(1))
        assertEquals(ValidationResult.REJECTED, ResponseValidator.validate(2))
        assertEquals(ValidationResult.FAILED, ResponseValidator.validate(0x21))
        // A code that is neither accepted nor refused becomes an exception carrying the same code,
        // here 0x21.
        assertEquals(0x21, ErrorMapper.fromResultCode(0x21).code)
        // A null result maps to the SDK's generic code 400.
        assertEquals(400, ErrorMapper.toException(null).code)
        // Byte 0 is the operation result; the bytes after it are TLVs whose data end up in a
        // Base64 JSON object as auditTrailEvents.
        val audit = AuditTrailData(byteArrayOf(2, 0xC1.toByte(), 1, 0xAA.toByte(), 0xC2.toByte(), 1, 0xBB.toByte())).toAuditTrail()
        assertEquals(2, audit.opResult)
        val json = JSONObject(String(Base64.decode(audit.auditTrailEvents, Base64.NO_WRAP)))
        // The data reads BBAA, so the second TLV's byte comes before the first TLV's byte.
        assertEquals("BBAA", hex(Base64.decode(json.getString("data"), Base64.NO_WRAP)))
        // With only the result byte there is no audit trail, so auditTrailEvents is null.
        assertNull(AuditTrailData(byteArrayOf(1)).toAuditTrail().auditTrailEvents)
    }

    @Test
    fun stateMachineMergesNestedTransitionsAndRefusesUnknownEvents() {
        val seen = mutableListOf<String>()
        // From IDLE, connectedWithServices leads to CONNECTED_WITH_SERVICES, and disconnect,
        // chained with andThen, leads back to IDLE. The event handler and the IDLE entry action
        // both record into seen.
        val chain = StateMachineBuilder.from(FlowPhase.IDLE).transitions(
            StateMachineBuilder.on(BleEvent.connectedWithServices).to(FlowPhase.CONNECTED_WITH_SERVICES)
                .andThen(StateMachineBuilder.on(BleEvent.disconnect).to(FlowPhase.IDLE))
        ).finish(FinalAction<FlowState>())
            .onEvent(BleEvent.disconnect) { seen.add("handler in ${it.phase}") }
            .onState(FlowPhase.IDLE) { seen.add("entry IDLE") }
        val flow = FlowState()
        // The chain is applied to flow here; the events below depend on it.
        chain.update(true, flow)
        assertTrue(flow.handleEvent(BleEvent.connectedWithServices))
        // handleEvent returns false for an event with no transition from the current phase.
        assertFalse(flow.handleEvent(BleEvent.readProtocolInfo))
        flow.trigger(BleEvent.disconnect)
        // The disconnect handler runs while the phase is still CONNECTED_WITH_SERVICES, and the
        // IDLE entry action runs after it.
        assertEquals(listOf("handler in CONNECTED_WITH_SERVICES", "entry IDLE"), seen)
        try {
            // Unlike handleEvent, fire throws StackViolationException for an event with no
            // transition.
            flow.fire(BleEvent.readProtocolInfo)
            fail()
        } catch (e: StackViolationException) {
        }
    }
}
