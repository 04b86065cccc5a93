package com.elrifen.library.model;

/**
 * Defines predefined value for auto lock.
 * <ul>
 * <li>{@link #off}</li>
 * <li>{@link #on}</li>
 * <li>{@link #on_30sec}</li>
 * <li>{@link #on_60sec}</li>
 * <li>{@link #on_2min}</li>
 * <li>{@link #on_3min}</li>
 * </ul>
 */
public enum AutoLockValue {
    /**
     * Auto locked disabled
     */
    off,
    /**
     * Auto locked enabled
     */
    on,
    /**
     * Auto locked delay in 30 seconds
     */
    on_30sec,
    /**
     * Auto locked delay in 60 seconds
     */
    on_60sec,
    /**
     * Auto locked delay in 2 minutes
     */
    on_2min,
    /**
     * Auto locked delay in 3 minutes
     */
    on_3min;

    /**
     * Get auto locked value from given {@code setValue}.
     * The lock reports 0 for on and 1 for off; other values are ordinals.
     *
     * @param setValue set value mirrored from lock
     * @return auto lock value
     */
    public static AutoLockValue fromSetValue(int setValue) {
        // The lock's 0 and 1 are swapped against ordinals: 0 means on (ordinal 1) and 1 means off
        // (ordinal 0). Other values use ordinals, so 2 gives on_30sec.
        switch (setValue) {
            case 0:
                return on;
            case 1:
                return off;
        }
        return valueFrom(setValue);
    }

    /**
     * Valued from.
     *
     * @param index the index
     * @return the auto lock value
     */
    public static AutoLockValue valueFrom(final int index) {
        for (AutoLockValue autoLockValue : AutoLockValue.values()) {
            if (autoLockValue.ordinal() == index) {
                return autoLockValue;
            }
        }
        // Any index outside 0..5 gives off.
        return off;
    }

    /**
     * Valued from.
     *
     * @param onOrOff the on or off
     * @return the auto lock value
     */
    public static AutoLockValue valueFrom(boolean onOrOff) {
        return onOrOff ? AutoLockValue.on : AutoLockValue.off;
    }

    /**
     * Convert {@link AutoLockValue} to set value for Alfred Lock to set.
     *
     * @return set value for Alfred Lock
     */
    public int toSetValue() {
        // Inverse of fromSetValue: off gives 1, on gives 0, on_3min gives 5. Constant order is
        // part of the value sent to the lock, so reordering changes it.
        switch (this) {
            case off:
                return 1;
            case on:
                return 0;
            default:
                return this.ordinal();
        }
    }
}
