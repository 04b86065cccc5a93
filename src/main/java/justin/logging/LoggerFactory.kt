/*
 * Builds loggers that write each level straight to android.util.Log under the tag LogTag.tagFor
 * gives for the requesting class. The Logger interface's short forms reach Log through these six
 * overrides.
 */
package justin.logging

import android.util.Log
import app.ble.stack.LogTag

/**
 * Hands out loggers writing to android.util.Log under the class's tag.
 */
object LoggerFactory {
    @JvmStatic
    fun getLogger(cls: Class<*>): Logger = AndroidLogger(LogTag.tagFor(cls))

    private class AndroidLogger(private val tag: String) : Logger {
        override fun logDebug(msg: String) { Log.d(tag, msg) }
        override fun logInfo(msg: String) { Log.i(tag, msg) }
        override fun logWarning(msg: String) { Log.w(tag, msg) }
        override fun logVerbose(msg: String) { Log.v(tag, msg) }
        override fun logError(msg: String, cause: Throwable) { Log.e(tag, msg, cause) }
        // Log.w with a throwable also logs its stack trace, so warnings with a cause keep it.
        override fun logWarningWithCause(msg: String, cause: Throwable) { Log.w(tag, msg, cause) }
    }
}
