/*
 * Reads an installation id and a unit id from raw bytes when the parser is built, with a layout
 * that depends on the BleParameterVersion. Each id is stored as a hex string, and the primary and
 * secondary getters return the same two values. A wrong id length raises an
 * IllegalArgumentException. Any other failure during parsing, including one from parseTags, is
 * rethrown as an IllegalArgumentException, so the constructor either fails or leaves each id set
 * or null.
 */
package app.ble.stack

class IdentityParser(bytes: ByteArray?, version: BleParameterVersion) {
    var installationId: String? = null
        private set
    var unitId: String? = null
        private set

    fun getPrimaryId() = installationId

    fun getSecondaryId() = unitId

    init {
        runCatching<Unit> {
            when (version) {
                BleParameterVersion.VERSION_NFC_1 -> {
                    // In this version the whole payload is the installation id, so a null payload
                    // fails just like a payload of any length other than 8.
                    if (bytes == null || bytes.size != 8) {
                        throw IllegalArgumentException("Invalid installationId size, got ${bytes?.size} bytes")
                    }

                    installationId = bytes.toHexString()
                }
                BleParameterVersion.VERSION_NFC_2 -> {
                    // A null payload, or a tag missing from the TLV list, leaves that id null
                    // instead of failing. When a tag appears more than once, firstOrNull keeps the
                    // first one.
                    if (bytes != null) {
                        val tlv = parseTags(bytes)
                        // Here tag 1 holds the 8-byte installation id and tag 2 holds the 4-byte
                        // unit id.
                        val installationTag = tlv.firstOrNull { tag -> tag.tag == 1L }?.value
                        if (installationTag != null && installationTag.size != 8) {
                            throw IllegalArgumentException("Invalid installationId size, got ${installationTag.size} bytes")
                        }
                        installationId = installationTag?.toHexString()
                        val unitTag = tlv.firstOrNull { tag -> tag.tag == 2L }?.value
                        if (unitTag != null && unitTag.size != 4) {
                            throw IllegalArgumentException("Invalid unitId size, got ${unitTag.size} bytes")
                        }
                        unitId = unitTag?.toHexString()
                    }
                }
                // Both ids stay null for this version.
                BleParameterVersion.VERSION_BLE_1 -> {
                    // Nothing to parse for this version.
                }
                BleParameterVersion.VERSION_BLE_2 -> {
                    if (bytes != null) {
                        val tlv = parseTags(bytes)
                        // This version numbers the same tags one lower than NFC_2: tag 0 for the
                        // installation id and tag 1 for the unit id.
                        val installationTag = tlv.firstOrNull { tag -> tag.tag == 0L }?.value
                        if (installationTag != null && installationTag.size != 8) {
                            throw IllegalArgumentException("Invalid installationId size, got ${installationTag.size} bytes")
                        }
                        installationId = installationTag?.toHexString()
                        val unitTag = tlv.firstOrNull { tag -> tag.tag == 1L }?.value
                        if (unitTag != null && unitTag.size != 4) {
                            throw IllegalArgumentException("Invalid unitId size, got ${unitTag.size} bytes")
                        }
                        unitId = unitTag?.toHexString()
                    }
                }
            }
        }.exceptionOrNull()?.let { error ->
            // Any other failure is reported as an IllegalArgumentException.
            throw error as? IllegalArgumentException ?: IllegalArgumentException(error)
        }
    }
}
