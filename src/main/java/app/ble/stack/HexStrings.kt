/*
 * String extensions that hand hex parsing, hex validation and byte-array conversion to
 * StackTagUtils.
 */
package app.ble.stack

internal fun String.toByteValue() : Byte =
    StackTagUtils.parseHexByte(this)

internal fun String.isValidHex() : Boolean
        = StackTagUtils.isHex(this)

internal fun String.toBytes(): ByteArray =
    StackTagUtils.fromHex(this)
