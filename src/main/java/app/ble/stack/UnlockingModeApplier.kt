package app.ble.stack

import justin.params.UnlockingMode
import justin.result.HexDataException

/** Applies an unlocking mode to a key; the standard mode leaves the key as it is. */
object UnlockingModeApplier {
    fun applyUnlockingMode(key: HexDataException, mode: UnlockingMode) {
        when (mode) {
            UnlockingMode.STANDARD_MODE -> {}
        }
    }
}
