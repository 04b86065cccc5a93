/*
 * Enum sets for version and backend choices; TlvClass and ContentType each pair a constant with
 * its integer code, 0 to 3 and 0 or 1.
 */
package app.ble.stack

enum class TechnologyVersion { V1, V2 }

enum class BleVersion { VERSION_BLE_1, VERSION_BLE_2 }

enum class BleParameterVersion { VERSION_NFC_1, VERSION_NFC_2, VERSION_BLE_1, VERSION_BLE_2 }

enum class StackVersion { STACK_0100, STACK_0200, STACK_UNKNOWN }

enum class Backend { BLE }

enum class TlvClass(val value: Int) { Universal(0), Application(1), ContextSpecific(2), Private(3) }

enum class ContentType(val value: Int) { Primitive(0), Constructed(1) }

enum class Direction { LEFT, RIGHT }
