/*
 * Describes an unlock by its mode and technology version, made through a Builder whose setters
 * return the builder for chaining.
 */
package justin.params

import app.ble.stack.TechnologyVersion

enum class UnlockingMode { STANDARD_MODE }

/** Unlocking mode and technology version of an unlock. */
class UnlockingParams private constructor(val mode: UnlockingMode, val version: TechnologyVersion) {
    class Builder {
        private var mode = UnlockingMode.STANDARD_MODE
        /**
         * Unset fields default to STANDARD_MODE and V1, so build() with no setter calls is valid.
         */
        private var version = TechnologyVersion.V1
        fun mode(mode: UnlockingMode) = apply { this.mode = mode }
        fun version(version: TechnologyVersion) = apply { this.version = version }
        fun build() = UnlockingParams(mode, version)
    }
}
