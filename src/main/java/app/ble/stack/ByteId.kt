/*
 * Wraps a byte array as a key: equality and hash follow the array contents, and ordering follows
 * the number ByteUtils.toLong gives for each array.
 */
package app.ble.stack

class ByteId(val value: ByteArray) : Comparable<ByteId> {
    override fun compareTo(other: ByteId): Int {
        val left = ByteUtils.toLong(value)
        val right = ByteUtils.toLong(other.value)
        return when {
            left < right -> -1
            left > right -> 1
            else -> 0
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is ByteId) return false

        return value.contentEquals(other.value)
    }

    override fun hashCode(): Int {
        // For example, bytes [1, 2] hash to (1*17+1)*17+2 = 308.
        return value.fold(1) { acc, i -> (acc * 17) + i}
    }

    override fun toString(): String {
        return value?.let { ByteUtils.toHexString(it) } ?: ""
    }
}
