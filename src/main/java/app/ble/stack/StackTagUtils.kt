package app.ble.stack

/**
 * Contains bytes utils functions
 */
object StackTagUtils {
    /** Id of the key's open tag, which holds the 16-byte key id. */
    fun openId() = TagConstants.instance.openTag

    /** Id of the key's close tag. */
    fun closeId() = TagConstants.instance.closeTag

    /*
    Hex
     */

    /**
     * return the byte value of the hexadecimal digit specified
     *
     * @param ch       The character denoting the hexadecimal digit
     * @param hexIndex The index in the string containing the hexadecimal digit
     */
    private fun hexDigitValue(ch: Char, hexIndex: Int): Int {
        // Character.digit accepts either case, so "ab" and "AB" parse the same.
        val r = Character.digit(ch, 16)
        if (r == -1) throw IllegalArgumentException("Illegal hexadecimal character $ch at index $hexIndex")
        return r
    }

    /**
     * Gets the byte array represented by the hex string specified.
     *
     * @param hexData Byte string in hexadecimal format
     * @return The hexadecimal string converted to byte array
     * @throws IllegalArgumentException If the hex string length isn't even or a hex character is wrong
     */
    @JvmStatic
    fun fromHex(hexData: String): ByteArray {
        val hexChars = hexData.toCharArray()
        val length = hexChars.size
        if (length == 0) throw IllegalArgumentException("Empty hex data.")
        // The low bit is tested because each byte needs two characters.
        if (length and 0x01 != 0) throw IllegalArgumentException("Odd number of characters.")
        val bytes = ByteArray(length shr 1)
        var hexIndex = 0
        var byteIndex = 0
        // Each pass reads two characters into one byte. For example, "0AFF" gives [0x0A, 0xFF].
        while (hexIndex < length) {
            val firstDigit = hexDigitValue(hexChars[hexIndex], hexIndex)
            hexIndex++
            val secondDigit = hexDigitValue(hexChars[hexIndex], hexIndex)
            hexIndex++
            bytes[byteIndex++] = (firstDigit shl 4 or secondDigit and 0xFF).toByte()
        }
        return bytes
    }

    /**
     * Checks if the String is valid hexadecimal data
     *
     * @param hexData String to be checked
     */
    fun isHex(hexData: String): Boolean = try {
        // Strings of up to two characters go through parseHexByte, so a single digit like "A" is
        // valid but an empty string is not.
        if (hexData.length > 2) fromHex(hexData) else parseHexByte(hexData)
        true
    } catch (ex: Exception) {
        false
    }

    /*
    Parse
     */

    /**
     * Converts a string hex representation to byte
     *
     * @param hexData String to be converted to byte
     * @return The string converted to byte
     * @throws IllegalArgumentException If the hex string length isn't 1 or 2 or a hex character is wrong
     */
    fun parseHexByte(hexData: String): Byte {
        val byte: Byte
        val byteValue: Int
        val length = hexData.length
        if (length != 1 && length != 2) throw IllegalArgumentException("Hex string must have length 1 or 2 in order to convert to byte")
        if (length == 1) {
            byteValue = hexDigitValue(hexData [0], 0)
        } else {
            val firstDigit = hexDigitValue(hexData[0], 0)
            val secondDigit = hexDigitValue(hexData[1], 1)
            byteValue = (firstDigit shl 4) or secondDigit
        }
        // "FF" gives 255, stored as byte -1; "F" gives 15.
        byte = (byteValue and 0xFF).toByte()
        return byte
    }
}
