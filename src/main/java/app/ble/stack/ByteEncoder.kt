/*
 * Forwards a code byte and its data to Hex.encode and returns the result.
 */
package app.ble.stack

object ByteEncoder {

    @JvmStatic
    fun encode(code: Byte, data: ByteArray) : ByteArray {
       return Hex.encode(code, data)
    }
}
