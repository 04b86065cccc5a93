package com.elrifen.library.util;

/**
 * A fixed-length row of bits, such as the seven weekdays of a schedule. A null array gives length
 * 0.
 */
public final class BitArray {

    public final int length;

    private final boolean[] bits;

    public BitArray(boolean[] bits) {
        this.bits = bits == null ? new boolean[0] : bits.clone();
        this.length = this.bits.length;
    }

    public boolean[] toBooleanArray() {
        return bits.clone();
    }
}
