/*
 * Implements Logger with all six methods empty, so every message and cause passed in is discarded.
 */
package app.ble.stack

import justin.logging.Logger

class NoOpLogger internal constructor() : Logger {
    override fun logError(msg: String, cause: Throwable) {
    }

    override fun logVerbose(msg: String) {
    }

    override fun logInfo(msg: String) {
    }

    override fun logWarningWithCause(msg: String, cause: Throwable) {
    }

    override fun logWarning(msg: String) {
    }

    override fun logDebug(msg: String) {
    }
}
