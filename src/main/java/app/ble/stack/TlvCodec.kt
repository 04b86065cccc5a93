package app.ble.stack

import kotlin.experimental.and
import kotlin.experimental.or
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow

/**
 * Encodes and decodes Tlv objects
 */
class TlvCodec {

    companion object {
        /**
         * Each mask picks one 7-bit group of a big-endian 4-byte value: bits 0-6, 7-13, 14-20 and
         * 21-27. Bits above 27 are never selected.
         */
        private val bitMasks = listOf(
            byteArrayOf(0x00, 0x00, 0x00, 0x7f),
            byteArrayOf(0x00, 0x00, 0x3f, 0x80.toByte()),
            byteArrayOf(0x00, 0x1f, 0xc0.toByte(), 0x00),
            byteArrayOf(0x0f, 0xe0.toByte(), 0x00, 0x00)
        )

        private fun encodeContentBit(subtype: ContentType): Byte {
            // Only the lowest bit of the value lands in bit 5 of the first header byte.
            return ((subtype.value shl 5) and 0b0010_0000).toByte()
        }

        private fun encodeClassBits(clazz: TlvClass): Byte {
            // The class takes bits 7-6 of the first header byte; a value of 3 gives 0xC0.
            return ((clazz.value shl 6) and 0b1100_0000).toByte()
        }

        private fun newZeroBytes(length: Int): ByteArray {
            return ByteArray(length).apply { fill(0) }
        }

        // Spreads the tag number bits over the bytes, one masked group per byte
        private fun encodeTagBits(tag: Long): ByteArray? {
            // The tag is cut to an Int first, so only its low 32 bits take part. A null from
            // ByteUtils.add is passed on, and buildHeader turns it into an exception through !!.
            val tagBytes = ByteUtils.intToBytes(tag.toInt())
            var result = newZeroBytes(tagBytes.size)
            for (i in tagBytes.indices) {
                result = ByteUtils.add(ByteUtils.shiftBits(ByteUtils.and(tagBytes, bitMasks[i]), i), result)
                    ?: return null
            }
            return result
        }

        /**
         * First byte layout: class in bits 7-6, content type in bit 5, and the tag or the 0x1F
         * long-form marker in bits 4-0. For example, class value 3, content value 0 and tag 5 give
         * 0xC5.
         */
        private fun buildHeader(tlv: Tlv): ByteArray {
            // tlv class bits
            val classBits = encodeClassBits(tlv.tlvClass)

            // tlv subtype bit
            val subtypeBit = encodeContentBit(tlv.contentType)

            // get a Base128 representation of the tag number
            val tagNumberBytes = encodeTagBits(tlv.tag)!!

            // add the 7 LSB bits from the tag number; it's possible the bits are not in order
            val headerBytes = encodeTagNumber(tagNumberBytes)

            // add the first byte (class bits and subtype and 5 bits of a number) OR the headerBytes first byte
            headerBytes[0] = (classBits or headerBytes[0]).toByte()
            // For long-form tags the first byte already holds 0x1F, so the class and content bits
            // are ORed over it rather than replacing it.
            headerBytes[0] = (headerBytes[0] or subtypeBit).toByte()

            return headerBytes
        }

        private fun encodeTagNumber(tagNumberBytes: ByteArray): ByteArray {
            // trim the bytes if we have a tag smaller than the bytes representation
            val trimmedTagNumberBytes = tagNumberBytes.trimTrailingZeros()

            // An all-zero tag is written as the single byte 0x00.
            return if (trimmedTagNumberBytes.isEmpty()) {
                byteArrayOf(0x00)
            } else if (trimmedTagNumberBytes.size == 1 && trimmedTagNumberBytes[0] <= 30) {
                byteArrayOf(trimmedTagNumberBytes[0])
            } else {
                /*
                 * 31 (00011111) will be our header, so values bigger than 30 follow it in extra octets.
                 *
                 * The leftmost bit of every tag number octet, except for the last one, is set to 1.
                 * The leftmost bit of the last octet is reset to 0.
                 * */
                // add the 1 to the MSB
                for (index in 0 until trimmedTagNumberBytes.size - 1) {
                    trimmedTagNumberBytes[index] = trimmedTagNumberBytes[index] or 0b1000_0000.toByte()
                }
                // reset the MSB
                trimmedTagNumberBytes[trimmedTagNumberBytes.size - 1] =
                    trimmedTagNumberBytes[trimmedTagNumberBytes.size - 1] and 0b0111_1111

                // The 0x1F marker goes in front; readTag recognises the long form by exactly these
                // five low bits being set.
                byteArrayOf(0b0001_1111) + trimmedTagNumberBytes
            }
        }

        /*
         * Remove padding zeros before encoding anything.
         *
         * We might be dealing with leftover values or big values with leading zeros.
         * In other words, when we want to encode the length of a TLV, we have to remove the zeros until
         * the first position that it is not zero.
         * This first position will be our MSB.
         */
        private fun ByteArray.trimTrailingZeros(): ByteArray {
            // Keeps the bytes from the first non-zero one to the end. When every byte is zero the
            // result is empty, and both encoders turn that into a single 0x00.
            var startIndex = 0
            while (startIndex < size && (this[startIndex] == 0.toByte())) {
                startIndex += 1
            }
            return if (startIndex == size) {
                ByteArray(size = 0)
            } else {
                this.copyOfRange(startIndex, size)
            }
        }
    }

    /**
     * A count of zero or below means no limit. Parsing stops at the end of data or at the first
     * TLV that fails, and everything parsed before it is returned; the failing bytes are dropped
     * without error.
     */
    fun parseAll(data: ByteArray, offset: Int = 0, count: Int = -1): List<Tlv> {
        val tlvList = mutableListOf<Tlv>()

        var position = offset

        while (true) {
            if (count > 0 && count == tlvList.size) {
                return tlvList
            }

            val (ok, parsed) = tryParseTlv(data, position)
            if (ok) {
                val (tlv, length) = parsed
                // Every parsed TLV consumes at least a tag byte and a length byte, so position
                // always advances and the loop ends.
                position += length

                if (tlv != null) {
                    tlvList.add(tlv)
                }

            } else {
                // No data missing means it's fine, even if we have no tlvs at the end.
                // We could have an corrupt tlv at the end, but we won't know about it.
                break
            }
        }

        return tlvList
    }

    fun encodeAll(tlvs: List<Tlv>): ByteArray {
        // reduce throws on an empty list, so at least one Tlv is needed.
        return tlvs.map { encodeTlv(it) }.concatAll()
    }

    private fun List<ByteArray>.concatAll(): ByteArray {
        return reduce { acc, bytes -> acc + bytes }
    }

    private fun Int.toBytes(): ByteArray {
        return ByteUtils.intToBytes(this)
    }

    /**
     * Bytes are combined most significant first, then left-padded to a power-of-two size before
     * conversion. For example, 3 bytes become 4 with one leading zero.
     */
    private fun decodeUnsignedLong(aByteArray: ByteArray): Long {
        // Initialize an empty byte array of the same length as the input array
        var aggregator: ByteArray? = ByteArray(aByteArray.size)

        // Iterate through each element of the input byte array in reverse order
        for (i in aByteArray.indices.reversed()) {
            // Create an array with a single non-zero byte at the position i
            val nthBytes = ByteArray(aByteArray.size)
            nthBytes[i] = aByteArray[i]

            // Amount by which the byte array should be shifted to construct the desired number
            val shift = aByteArray.lastIndex - i

            // Shift the non-zero byte array by the shift value and add it to the aggregator
            aggregator = aggregator?.let { ByteUtils.add(ByteUtils.shiftLeft(nthBytes, shift), it) }
        }

        // Pad the aggregator array up to the nearest power of 2
        val sizeDiff = ceilPowerOfTwo(aggregator!!.size) - aggregator.size
        if (sizeDiff > 0) {
            aggregator = aggregator.copyInto(
                destination = ByteArray(sizeDiff + aggregator.size),
                destinationOffset = sizeDiff
            )
        }

        // Convert the final byte array to an Long and return it
        return ByteUtils.toLong(aggregator)
    }

    private fun encodeTlv(tlv: Tlv): ByteArray {
        val header = buildHeader(tlv)
        val lengthField = encodeLengthField(tlv)
        val value = getValueBytes(tlv)

        return newZeroBytes(
            length = header.size + lengthField!!.size + value.size
        ).also {
            header.copyInto(destination = it, destinationOffset = 0)
            lengthField.copyInto(destination = it, destinationOffset = header.size)
            value.copyInto(destination = it, destinationOffset = header.size + lengthField.size)
        }
    }

    /**
     * Returns the TLV and the number of bytes it took from offset. Class and content type both
     * come from the first byte, read before the cursor moves.
     */
    private fun parseTlv(data: ByteArray, offset: Int): Pair<Tlv, Int> {
        var cursor = offset

        val tlvClass = decodeClass(data[cursor])
        val tlvContentType = decodeContentType(data[cursor])

        val tlvTag = readTag(data, cursor).let {
            val tlvTagBytes = it.first
            cursor = it.second

            decodeUnsignedLong(tlvTagBytes)
        }

        val tlv = readLength(data, cursor).let {
            val tlvLengthBytes = it.first
            cursor = it.second

            readValue(
                data = data,
                length = toLongPadded(tlvLengthBytes),
                offset = cursor
            ).let { valuePair ->
                val tlvValueBytes = valuePair.first
                cursor = valuePair.second

                Tlv(tlvClass, tlvContentType, tlvTag, tlvValueBytes)
            }
        }

        return Pair(tlv, cursor - offset)
    }

    private fun readTag(data: ByteArray, offset: Int): Pair<ByteArray, Int> {
        var cursor = offset

        // The first byte tells us if the received value is or not a single byte tag
        val tagFirstByte = data[cursor++] and 0b0001_1111
        // All five low bits set mark the long form. Otherwise those bits are the tag itself, with
        // the class and content bits already masked off.
        if (tagFirstByte != 0b0001_1111.toByte()) {
            return Pair(byteArrayOf(tagFirstByte), cursor)
        }

        val buffer = mutableListOf<Byte>()

        // It should be big endian.
        // Each byte added after the first one brings more bits.
        // We added the 7 LSB to the buffer.
        // In the end we have the encoded number in the Base128 using an array of bytes.
        do {
            // Running out of data before a byte with bit 7 clear throws, and parseAll treats that
            // as the end of the list.
            if (cursor >= data.size) {
                throw IllegalArgumentException("Truncated TLV tag at offset $cursor")
            }
            buffer.add(data[cursor] and 0b01111_111) // store the value
            cursor += 1
        } while ((data[cursor - 1].toInt() shr 7) and 1 == 1) // if the leftmost bit is set we need to add another byte

        // For example, 1F 81 05 yields the groups [01, 05] and moves the cursor three bytes.
        return Pair(buffer.toByteArray(), cursor)
    }

    private fun decodeClass(byte: Byte): TlvClass {
        // Two bits give exactly four cases, so the else branch can't be reached.
        return when ((byte.toInt() shr 6) and 0b11) {
            0 -> TlvClass.Universal
            1 -> TlvClass.Application
            2 -> TlvClass.ContextSpecific
            3 -> TlvClass.Private
            else -> throw IllegalArgumentException("this should never happen.")
        }
    }

    /**
     * Rounds up to a power of two: 1 stays 1 and 3 becomes 4. A size of 0 yields 0 because ln(0)
     * is negative infinity.
     */
    private fun ceilPowerOfTwo(size: Int) =
        2.0.pow(ceil(ln(size.toDouble()) / ln(2.0))).toInt()

    private fun decodeContentType(byte: Byte): ContentType {
        return when ((byte.toInt() shr 5) and 0b1) {
            0 -> ContentType.Primitive
            else -> ContentType.Constructed
        }
    }

    /**
     * Uses the same left padding as decodeUnsignedLong; readLength caps the input at 8 bytes.
     */
    private fun toLongPadded(aByteArray: ByteArray): Long {
        var arr = aByteArray
        val padLength = ceilPowerOfTwo(aByteArray.size) - aByteArray.size
        if (padLength > 0) {
            arr = ByteArray(padLength + aByteArray.size)
            aByteArray.copyInto(arr, destinationOffset = padLength)
        }
        return ByteUtils.toLong(arr)
    }

    private fun readValue(data: ByteArray, length: Long, offset: Int): Pair<ByteArray, Int> {
        // This check keeps length within the remaining bytes, so the toInt conversions below
        // cannot overflow.
        if (offset < 0 || offset > data.size || length < 0 || length > (data.size - offset).toLong()) {
            throw IllegalArgumentException("Invalid TLV value length $length at offset $offset")
        }
        return Pair(
            data.copyOfRange(offset, offset + length.toInt()),
            offset + length.toInt()
        )
    }

    private fun readLength(data: ByteArray, offset: Int): Pair<ByteArray, Int> {
        var cursor = offset
        if (cursor >= data.size) {
            throw IllegalArgumentException("Truncated TLV length at offset $cursor")
        }
        val length = data[cursor++]
        // Short form has bit 7 clear, and the low seven bits are the length. Long form has bit 7
        // set, and the low seven bits count the length bytes that follow, so 82 01 00 gives [01
        // 00].
        val remaining = (length and 0b0111_1111).toByte()
        val lengthValue = (length and 0b1000_0000.toByte()).toInt() shr 7

        return if (lengthValue != 0) {
            // More than 8 length bytes could not fit a Long. A count reaching past the end of data
            // is rejected before reading.
            if (remaining.toInt() > Long.SIZE_BYTES || remaining.toInt() > data.size - cursor) {
                throw IllegalArgumentException("Invalid TLV length field size $remaining at offset $cursor")
            }
            val buffer = ByteArray(remaining.toInt())
            for (i in 0 until remaining) {
                buffer[i.toInt()] = data[cursor++]
            }
            Pair(buffer, cursor)
        } else {
            Pair(byteArrayOf(remaining), cursor)
        }
    }

    private fun encodeLengthField(tlv: Tlv): ByteArray? {
        val lengthFieldBytes = tlv.value.size.toBytes()

        return encodeLengthBytes(lengthFieldBytes)
    }

    private fun encodeLengthBytes(bytes: ByteArray): ByteArray? {
        val fieldBytes = bytes.trimTrailingZeros()

        // Lengths below 0x80 take one byte. Larger ones get 0x80 ORed with the byte count in
        // front, so a single length byte 0xC8 becomes 81 C8.
        return when {
            fieldBytes.isEmpty() -> byteArrayOf(0x00)
            fieldBytes.size == 1 && (fieldBytes[0].toUByte() < 0x80u) -> {
                byteArrayOf(fieldBytes[0])
            }

            else -> ByteUtils.concat(byteArrayOf((0b10000000 or fieldBytes.size).toByte()), fieldBytes)
        }
    }

    private fun getValueBytes(tlv: Tlv): ByteArray {
        return tlv.value
    }

    private fun tryParseTlv(data: ByteArray, offset: Int): Pair<Boolean, Pair<Tlv?, Int>> {
        // return a bool telling us if it went ok or not and then the TLV
        return if (offset < data.size) {
            // Only IllegalArgumentException is caught; any other exception still reaches the
            // caller of parseAll.
            try {
                Pair(true, parseTlv(data, offset))
            } catch (e: IllegalArgumentException) {
                // malformed or truncated TLV, nothing more can be parsed
                Pair(false, Pair(null, 0))
            }
        } else {
            // if the offset is greater than or equal to the size there's no data to parse
            Pair(false, Pair(null, 0))
        }
    }
}
