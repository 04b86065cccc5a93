/*
 * Stateless byte-array helpers for hex formatting, big-endian conversion between arrays and
 * Int/Long values, element-wise AND/OR, whole-byte rotation, multi-byte bit shifts, joining arrays
 * and trimming leading zeros. The bit-shift functions read their neighbouring bytes through
 * safeByteAt, so positions past either end count as zero and the vacated bits fill with zeros.
 * Every function that builds a result allocates a new array, except rotate on a one-element input.
 */
package app.ble.stack

import java.nio.ByteBuffer
import java.util.Arrays
import kotlin.experimental.and
import kotlin.experimental.inv
import kotlin.experimental.or

object Hex {
    /**
     * Returns the default instead of throwing for any index outside the array.
     */
    private fun safeByteAt(arr: ByteArray, at: Int, default: Byte): Byte {
        return if (at >= 0 && at < arr.size) {
            arr[at]
        } else {
            default
        }
    }

    /**
     * Moves every byte one place toward index 0 and wraps the first byte to the end, so [1,2,3]
     * becomes [2,3,1]; the caller must ensure the array is not empty.
     */
    private fun rotateLeft(arr: ByteArray): ByteArray {
        val result = ByteArray(arr.size)
        val firstByte = arr[0]
        System.arraycopy(arr, 1, result, 0, arr.size - 1)
        result[result.size - 1] = firstByte
        return result
    }

    /**
     * The mirror of rotateLeft, so [1,2,3] becomes [3,1,2].
     */
    private fun rotateRight(arr: ByteArray): ByteArray {
        val result = ByteArray(arr.size)
        val lastByte = arr[arr.size - 1]
        System.arraycopy(arr, 0, result, 1, arr.size - 1)
        result[0] = lastByte
        return result
    }

    /**
     * Folds the bytes in big-endian order, so [0x01,0x02] gives 258 and an empty array gives 0;
     * with more than eight bytes the earliest bytes are shifted out.
     */
    fun toLong(byteArray: ByteArray): Long {
        var r: Long = 0
        for (i in byteArray.indices) {
            r = r shl 8
            r += byteArray[i].toInt().toLong() and 0xFFL
        }
        return r
    }

    fun toHex(b: Byte): String {
        // The mask stops negative bytes from sign-extending, so -1 prints as "FF" and not as a
        // longer value.
        return String.format("%02X", b.toInt() and 0xFF)
    }

    /**
     * Each of these three is a plain alias for the function it calls.
     */
    fun toHex(data: ByteArray) = toHexString(data)

    fun encode(first: Byte, second: ByteArray) = prepend(first, second)

    fun shift(arr: ByteArray, direction: Direction) = rotate(arr, direction)

    fun toHexString(data: ByteArray): String {
        val builder = StringBuilder()
        for (b in data) {
            builder.append(toHex(b))
        }
        return builder.toString()
    }

    fun prepend(first: Byte, second: ByteArray): ByteArray {
        val result = ByteArray(second.size + 1)
        System.arraycopy(second, 0, result, 1, second.size)
        result[0] = first
        return result
    }

    fun intToBytes(x: Int): ByteArray {
        // ByteBuffer is big-endian by default, so 1 becomes [0,0,0,1].
        return ByteBuffer.allocate(Integer.BYTES).putInt(x).array()
    }

    fun longToBytes(x: Long): ByteArray {
        val buffer = ByteBuffer.allocate(java.lang.Long.BYTES)
        buffer.putLong(x)
        return buffer.array()
    }

    fun copyOf(original: ByteArray?): ByteArray? {
        return original?.copyOf(original.size)
    }

    /**
     * Moves bits toward index 0, and the last bytes fill with zeros. For example, [0x12,0x34]
     * shifted by 4 gives [0x23,0x40].
     */
    fun shiftRightBits(data: ByteArray, shift: Int): ByteArray {
        var remainingBits = shift % 8
        // An exact multiple of 8 is treated as a full 8-bit step, and index then removes one whole
        // byte so the total is not counted twice.
        if (shift == 0) remainingBits = 0 else if (remainingBits == 0) remainingBits = 8

        val remainingBytes = shift / 8
        // With remainingBits 4 this gives 0x0F for the low bits taken from the next byte, and its
        // complement 0xF0 for the bits kept from the current byte.
        val lowerMask = ((1 shl remainingBits) - 1).toByte()
        val lowerMaskCounterPart = lowerMask.toUByte().inv()
        val result = ByteArray(data.size)

        for (i in 0 until remainingBytes) {
            result[result.size - i - 1] = 0
        }

        val index = if (remainingBytes == 0 || remainingBits != 8) {
            remainingBytes
        } else {
            remainingBytes - 1
        }

        // Walks from the end toward the start, so each result byte combines data[i+index] shifted
        // up with the top bits of data[i+index+1].
        for (i in result.size - remainingBytes - 1 downTo 0) {
            val byteOne = safeByteAt(data, i + index, 0)
            val byteTwo = safeByteAt(data, i + index + 1, 0)

            result[i] = (byteOne.toUInt().shl(remainingBits) and lowerMaskCounterPart.toUInt()
                    or (byteTwo.toUInt().shr(8 - remainingBits) and lowerMask.toUInt())).toByte()
        }

        return result
    }

    /**
     * Returns null for an empty array, and returns the input array itself when it has one element.
     */
    fun rotate(arr: ByteArray, direction: Direction): ByteArray? {
        if (arr.isEmpty()) return null
        if (arr.size == 1) return arr
        return if (direction == Direction.LEFT) {
            rotateLeft(arr)
        } else {
            rotateRight(arr)
        }
    }

    /**
     * Returns null when the lengths differ; otherwise it ANDs position by position.
     */
    fun and(data: ByteArray, that: ByteArray): ByteArray? {
        if (data.size != that.size) return null

        val result = ByteArray(data.size)
        for (i in result.indices) {
            result[i] = (data[i] and that[i])
        }
        return result
    }

    /**
     * Moves bits toward the last index, and the first bytes fill with zeros. For example,
     * [0x12,0x34] shifted by 4 gives [0x01,0x23].
     */
    fun shiftLeftBits(data: ByteArray, shift: Int): ByteArray {
        var remainingBits = shift % 8
        if (shift == 0) remainingBits = 0 else if (remainingBits == 0) remainingBits = 8

        var remainingBytes = shift / 8
        // With remainingBits 4, upperMask is 0x0F for the bits moving down within a byte, and
        // lowerMask is 0xF0 for the bits carried in from the previous byte.
        val upperMask = ((1 shl (8 - remainingBits)) - 1).toByte()
        val lowerMask = upperMask.inv()

        val result = ByteArray(data.size)
        for (i in 0 until remainingBytes) {
            result[i] = 0
        }

        val index = if (remainingBytes == 0 || remainingBits != 8) {
            remainingBytes
        } else {
            remainingBytes - 1
        }

        // remainingBytes is reused here as the output position, running from the first non-zeroed
        // byte to the end.
        while (remainingBytes < data.size) {
            val byteOne = safeByteAt(data, remainingBytes - index, 0)
            val byteTwo = safeByteAt(data, remainingBytes - index - 1, 0)
            result[remainingBytes] = ((byteOne.toInt() shr remainingBits) and upperMask.toInt() or ((byteTwo.toInt() shl (8 - remainingBits)) and lowerMask.toInt())).toByte()
            remainingBytes++
        }
        return result
    }

    /**
     * Null inputs are handled by copying the other input, so two nulls give null. The result is
     * always a new array.
     */
    fun concat(a: ByteArray?, b: ByteArray?): ByteArray? {
        if (a == null) {
            return copyOf(b)
        }
        if (b == null) {
            return copyOf(a)
        }

        val r = Arrays.copyOf(a, a.size + b.size)
        System.arraycopy(b, 0, r, a.size, b.size)
        return r
    }

    /**
     * Returns null when the lengths differ, the same as and.
     */
    fun or(data: ByteArray, that: ByteArray): ByteArray? {
        if (data.size != that.size) return null

        val result = ByteArray(data.size)
        for (i in result.indices) {
            result[i] = (data[i] or that[i])
        }
        return result
    }

    fun trimLeadingZeros(input: ByteArray): ByteArray {
        // An empty input also produces -1 here, so it returns [0]. For example, [0,0,5,0] gives
        // [5,0].
        val firstNonZeroIndex = (input.indices).firstOrNull { input[it] != 0x00.toByte() } ?: -1

        // If there is no non-zero byte, return just one zero byte:
        if (firstNonZeroIndex == -1) {
            return byteArrayOf(0)
        }

        // Return the used part of the array:
        val fixed = ByteArray(input.size - firstNonZeroIndex)
        System.arraycopy(input, firstNonZeroIndex, fixed, 0, fixed.size)
        return fixed
    }
}
