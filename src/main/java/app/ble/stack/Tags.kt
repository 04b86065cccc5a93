package app.ble.stack

/**
 * Ids of the digital key's tags (one byte each, the TLV tag number in the key).
 */
class TagConstants private constructor() {
    val openTag = byteArrayOf(0x01)
    val closeTag = byteArrayOf(0x02)
    val keyNTag = byteArrayOf(0x03)
    val auditTag = byteArrayOf(0x04)
    val legacyAuditTag = byteArrayOf(0x05)
    val iddAndAtTag = byteArrayOf(0x06)
    val randomKeyTag = byteArrayOf(0x07)

    companion object {
        @JvmStatic
        val instance = TagConstants()

        @JvmStatic
        fun auditDataTag() = instance.auditTag
    }
}

enum class StandardTag(val id: ByteArray) {
    AuditTrailData(TagConstants.instance.auditTag)
}

/** Tags of the legacy nonce exchange. */
object CommandType {
    fun iddAndAtTag() = TagConstants.instance.iddAndAtTag
    fun randomKeyTag() = TagConstants.instance.randomKeyTag
}

/**
 * Byte form of a digital key: a list of TLVs, one a tag, whose tag number is the tag id and
 * whose value is [properties][data]. The properties byte holds the bits of
 * GattCharacteristic.CharacteristicProperty, and 0x80 for a secured tag.
 */
object DigitalKeyTags {
    private const val securedBit = 0x80

    @JvmStatic
    val instance get() = this

    fun decodeTags(bytes: ByteArray): Map<ByteId, GattCharacteristic> =
        TlvCodec().parseAll(bytes).filter { it.value.isNotEmpty() }.associate { tlv ->
            val props = tlv.value[0].toInt()
            val id = ByteId(byteArrayOf(tlv.tag.toByte()))
            id to GattCharacteristic(
                id, tlv.value.copyOfRange(1, tlv.value.size),
                GattCharacteristic.CharacteristicProperty.values().filter { props and it.bits.toInt() != 0 },
                props and securedBit != 0
            )
        }

    fun encodeTags(tags: Map<ByteId, GattCharacteristic>): String =
        if (tags.isEmpty()) "" else Hex.toHexString(encodeTags(tags.values.map { tag ->
            val props = tag.properties.orEmpty().fold(if (tag.isSecured) securedBit else 0) { acc, p -> acc or p.bits.toInt() }
            Tlv(Hex.toLong(tag.identifier.value), Hex.prepend(props.toByte(), tag.rawData))
        }))

    /** Clears the results a session wrote into the key (its audit tags). */
    fun removeKnownTags(key: TagCollection) {
        listOf(TagConstants.instance.auditTag, TagConstants.instance.legacyAuditTag).forEach { id ->
            key.getTag(ByteId(id))?.let { it.rawData = ByteArray(0) }
        }
    }
}

/** Maps a lock operation result that is not a lock answer to the SDK's exception. */
object ErrorMapper {
    @JvmStatic
    fun fromResultCode(code: Int) = toException(code)

    @JvmStatic
    fun toException(code: Int?) = BleException(if (code == null || code <= 0) 400 else code)
}
