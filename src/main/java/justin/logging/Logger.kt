package justin.logging

/**
 * Logger of the SDK. Implementations write the six logX calls; the short forms call them.
 */
interface Logger {
    fun logDebug(msg: String)
    fun logInfo(msg: String)
    fun logWarning(msg: String)
    fun logVerbose(msg: String)
    fun logError(msg: String, cause: Throwable)
    fun logWarningWithCause(msg: String, cause: Throwable)

    fun debug(msg: String) = logDebug(msg)
    fun info(msg: String) = logInfo(msg)
    fun warn(msg: String) = logWarning(msg)
    fun error(msg: String) = logError(msg, Throwable(msg))
    fun error(msg: String, cause: Throwable) = logError(msg, cause)
}
