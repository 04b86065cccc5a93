/*
 * Holds a characteristic's identifier, mutable raw bytes, optional property list and secured flag,
 * with value-based equality. equals compares the raw bytes by content and the property lists
 * through CollectionUtils.containsSameElements. hashCode hashes the byte contents and a set built
 * from the properties.
 */
package app.ble.stack

import java.util.Arrays

/**
 * Characteristic value with its access properties.
 */
class GattCharacteristic(
    val identifier: ByteId,
    var rawData: ByteArray,
    val properties: List<CharacteristicProperty>?,
    private val secured: Boolean
) {
    val valueHex get() = ByteUtils.bytesToHex(rawData)

    val isSecured get() = secured

    /**
     * Each constant owns a different single bit of the byte.
     */
    enum class CharacteristicProperty(val bits: Byte) {
        WRITE_WITHOUT_SECURITY(0b0010_0000),
        READ_WITHOUT_SECURITY(0b0001_0000),
        WRITABLE(0b0000_1000),
        READABLE(0b0000_0100),
        REMOVE_IF_ABSENT(0b0000_0010),
        OVERWRITE_IF_PRESENT(0b0000_0001)
    }

    override fun equals(other: Any?): Boolean {
        if (other == null)
            return false

        if (other !is GattCharacteristic)
            return false

        if (identifier != other.identifier)
            return false

        if (!Arrays.equals(rawData, other.rawData))
            return false

        // A null list matches only another null list, and two non-null lists go on to the element
        // check below.
        if ((properties == null && other.properties != null)
            || (properties != null && other.properties == null)
        )
            return false

        if (properties != null && other.properties != null) {
            if (!CollectionUtils.containsSameElements(properties, other.properties))
                return false
        }

        if (secured != other.secured) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        var hashCode = identifier.hashCode()

        hashCode = 31 * hashCode + rawData.contentHashCode()
        // Hashing a set ignores order and duplicates, so [READABLE, WRITABLE] and [WRITABLE,
        // READABLE] give the same hash.
        hashCode = 31 * hashCode + (properties?.toSet()?.hashCode() ?: 0)
        hashCode = 31 * hashCode + secured.hashCode()

        return hashCode
    }

    /**
     * Output is the identifier, a dash and the hex of rawData, then each property name in
     * parentheses.
     */
    override fun toString(): String {
        return StringBuilder("$identifier-${ByteUtils.bytesToHex(rawData)}").also { buffer ->
            properties!!.forEach { buffer.append(" (${it.name})") }
        }.toString()
    }
}
