/*
 * Splits a parameter string into a two-character header, a four-character checksum and an optional
 * tail that becomes a BleParameterSet, checking the length for the BLE version first. Conversion
 * failures surface as IllegalArgumentException.
 */
package app.ble.stack

/**
 * Class holding BLE parameters
 */
class BleParameters(private val data: String, bleVersion: BleVersion) {
    val header: String
    var checksum: String = ""
        private set
    var extra: BleParameterSet? = null
        private set

    init {
        // Version 1 needs exactly six characters and version 2 at least six, so only version 2
        // input can carry a tail after index 6.
        if (bleVersion == BleVersion.VERSION_BLE_1 && data.length != 6) {
            throw IllegalArgumentException("Invalid BLE parameters size, expected 6 bytes and got ${data.length}")
        }
        if (bleVersion == BleVersion.VERSION_BLE_2 && data.length < 6) {
            throw IllegalArgumentException("Invalid BLE parameters size, expected 6 or more bytes and got ${data.length}")
        }

        this.header = data.substring(0, 2) // 1st Byte: Header

        val blecs = data.substring(2, 6)      // 2-3 Bytes: BL Checksum
        val extra = data.substring(6)         // Remaining: Extra parameters

        runCatching {
            // Read checksum
            val arr = blecs.toBytes()
            // The two checksum bytes are reversed before formatting, so the stored checksum starts
            // with the second byte.
            arr.reverse()
            this.checksum = arr.toHexString()

            // Read extra parameters
            if (extra.isNotEmpty()) {
                this.extra = BleParameterSet(
                    if (extra.isEmpty()) byteArrayOf(0x00) else extra.toBytes(),
                    if (bleVersion == BleVersion.VERSION_BLE_1) BleParameterVersion.VERSION_BLE_1 else BleParameterVersion.VERSION_BLE_2
                )
            }
        }.onFailure {
            // An IllegalArgumentException passes through as it is, and any other failure is
            // wrapped in one, so callers catch a single type.
            throw if (it is IllegalArgumentException) it else IllegalArgumentException(it)
        }
    }
}
