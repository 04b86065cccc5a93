package justin.exception

/**
 * Failure of an SDK operation, identified by its code. Codes 400-507 are the SDK's own; any
 * other code is a lock operation result (see ErrorMapper).
 */
open class JustinException(val code: Int) : Exception(messageFor(code)) {

    companion object {
        @JvmStatic
        fun messageFor(code: Int): String = when (code) {
            400 -> "Unknown error"
            401 -> "An unlock is already running"
            402 -> "No valid digital key"
            403 -> "No Bluetooth adapter"
            404 -> "Bluetooth permission missing"
            405 -> "Bluetooth is off"
            406 -> "Connection lost"
            407 -> "Event received while the process is not active"
            409 -> "Lock service not found"
            410 -> "No device found or timeout"
            412 -> "Unsupported version"
            413 -> "Protocol stack error"
            416 -> "Scan failed"
            500 -> "Bluetooth service not bound"
            501, 504 -> "Location permission missing"
            502, 505 -> "Location is off"
            506 -> "Bluetooth scan permission missing"
            507 -> "Bluetooth connect permission missing"
            else -> "Lock operation result $code"
        }
    }
}
