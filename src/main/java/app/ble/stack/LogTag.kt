/*
 * Builds log tags from class simple names, cutting names longer than the tag limit and prepending
 * the prefix.
 */
package app.ble.stack

internal object LogTag {
    private val maxTagLength = 23
    private val prefix = ""
    private val minLength = prefix.length

    @JvmStatic
    fun tagFor(cls: Class<*>)
            = buildTag(cls.simpleName)

    @JvmStatic
    fun buildTag(str: String) =
            prefix + if(str.length > maxTagLength - minLength) str.substring(0, maxTagLength - 1 - minLength) else str
}
