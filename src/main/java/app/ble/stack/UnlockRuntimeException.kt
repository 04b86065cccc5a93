package app.ble.stack

/**
 * A runtime exception that describes a reason by which an unlock operation fails.
 *
 * `message` A human-readable message explaining the cause of the exception.
 */
class UnlockRuntimeException(message: String) : RuntimeException(message)
