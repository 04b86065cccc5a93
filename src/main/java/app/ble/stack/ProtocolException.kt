/*
 * An unchecked exception type that carries only a message.
 */
package app.ble.stack

class ProtocolException(message: String) : RuntimeException(message)
