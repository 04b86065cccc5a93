/*
 * Forwards byte and TLV helpers to Hex and TlvCodec under the names the codec calls, adding no
 * logic beyond null assertions; each tag call builds a new TlvCodec.
 */
package app.ble.stack

/** The byte helpers of Hex under the names the codec uses. */
object ByteUtils {
    fun toLong(data: ByteArray) = Hex.toLong(data)
    fun toHexString(data: ByteArray) = Hex.toHexString(data)
    fun bytesToHex(data: ByteArray) = Hex.toHexString(data)
    fun intToBytes(x: Int) = Hex.intToBytes(x)
    /**
     * The !! turns a null result from Hex.and into a NullPointerException.
     */
    fun and(a: ByteArray, b: ByteArray) = Hex.and(a, b)!!
    /**
     * Combines the two arrays with Hex.or.
     */
    fun add(a: ByteArray, b: ByteArray) = Hex.or(a, b)
    fun shiftBits(data: ByteArray, shift: Int) = Hex.shiftRightBits(data, shift)
    fun shiftLeft(data: ByteArray, shift: Int) = Hex.shiftLeftBits(data, shift)
    fun concat(a: ByteArray?, b: ByteArray?) = Hex.concat(a, b)
}

object TagCodec {
    fun parseTags(data: ByteArray) = TlvCodec().parseAll(data)
}

fun parseTags(data: ByteArray): List<Tlv> = TlvCodec().parseAll(data)

fun encodeTags(tlvs: List<Tlv>): ByteArray = TlvCodec().encodeAll(tlvs)

fun toHexString(data: ByteArray) = Hex.toHexString(data)

fun toHexByte(b: Byte) = Hex.toHex(b)

/**
 * Like concat above but takes non-null arrays, and throws if Hex.concat returns null.
 */
fun transform(a: ByteArray, b: ByteArray) = Hex.concat(a, b)!!

@JvmName("bytesToHexString")
internal fun ByteArray.toHexString() = Hex.toHexString(this)
