package app.ble.stack

/**
 * Holds information about a Tlv object.
 *
 * A Tlv object contains 3 parts:
 *
 * - header: {tlvClass, contentType, tagNumber},
 * - length,
 * - value bytes
 */
 class Tlv(
    val tlvClass: TlvClass,
    val contentType: ContentType,

    /**
     * The tag number, AKA code. It's a unique identifier.
     *
     * Also referred to as "tag number" or "code".
     */
    val tag: Long,
    val value: ByteArray
) {

    /**
     * Computed from value on each read, so it always matches the current array.
     */
    val length get() = value.size

    /**
     * Defaults to the Private class and Primitive content.
     */
    constructor(
        tag: Long,
        value: ByteArray,
    ) : this(TlvClass.Private, ContentType.Primitive, tag, value)
}
