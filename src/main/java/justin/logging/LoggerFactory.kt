package justin.logging

import android.util.Log
import app.ble.stack.LogTag
import app.ble.stack.NoOpLogger

/**
 * Hands out loggers writing to android.util.Log under the class's tag, or NoOpLogger while
 * logging is off.
 */
object LoggerFactory {
    @JvmStatic
    var enabled = true

    @JvmStatic
    fun getLogger(cls: Class<*>): Logger = if (enabled) AndroidLogger(LogTag.tagFor(cls)) else NoOpLogger()

    private class AndroidLogger(private val tag: String) : Logger {
        override fun logDebug(msg: String) { Log.d(tag, msg) }
        override fun logInfo(msg: String) { Log.i(tag, msg) }
        override fun logWarning(msg: String) { Log.w(tag, msg) }
        override fun logVerbose(msg: String) { Log.v(tag, msg) }
        override fun logError(msg: String, cause: Throwable) { Log.e(tag, msg, cause) }
        override fun logWarningWithCause(msg: String, cause: Throwable) { Log.w(tag, msg, cause) }
    }
}
