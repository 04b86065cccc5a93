package app.ble.stack

internal fun String.toByteValue() : Byte =
    HexUtils.parseByte(this)

internal fun String.isValidHex() : Boolean
        = HexUtils.isHexString(this)

internal fun String.toBytes(): ByteArray =
    HexUtils.toBytes(this)
