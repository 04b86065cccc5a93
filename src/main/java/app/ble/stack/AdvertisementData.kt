package app.ble.stack

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Reads a scan record: a run of [length][AD type][data] structures.
 */
object AdvertisementData {
    fun parseScanRecord(scanRecord: ByteArray): Map<Int, ByteArray> {
        val map = HashMap<Int, ByteArray>()
        var i = 0
        while (i < scanRecord.size) {
            val length = scanRecord[i].toInt() and 0xFF
            if (length == 0 || i + 1 + length > scanRecord.size) break
            val type = scanRecord[i + 1].toInt() and 0xFF
            map[type] = scanRecord.copyOfRange(i + 2, i + 1 + length)
            i += length + 1
        }
        return map
    }

    /** The TX power level is a signed byte. */
    fun getTxPower(data: ByteArray): Int = data[0].toInt()

    /** A 128-bit UUID is advertised little-endian; this gives it in reading order. */
    fun getUuidBytes(data: ByteArray): ByteArray = data.copyOf(16).reversedArray()

    fun getProximityPacket(data: ByteArray): ProximityPacket? = ProximityPacket(data).takeIf { it.isValid() }
}

/** The service UUID that locks without a proximity packet advertise. */
object LegacyServiceUuid {
    val uuid: UUID = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17")

    fun getBytes(): ByteArray =
        ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
}
