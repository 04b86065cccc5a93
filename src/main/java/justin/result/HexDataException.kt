package justin.result

import app.ble.stack.ByteId
import app.ble.stack.StackTagUtils
import app.ble.stack.TagCollection
import justin.exception.JustinException

/**
 * Builds a tag collection from hex text. Parsing may throw JustinException.
 */
open class HexDataException @Throws(JustinException::class) constructor(hexData: String) : TagCollection(hexData) {
    /** The key's id: the hex value of its open tag. */
    fun getId(): String = getTag(ByteId(StackTagUtils.openId()))?.valueHex ?: ""
}
