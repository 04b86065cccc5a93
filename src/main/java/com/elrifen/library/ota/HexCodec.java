/*
 * Turns runs of hex digits inside a string into byte arrays. parseHexReversed keeps digit pairs in
 * string order. parseHex stores them last-pair-first, padded to at least 4 bytes. The other
 * helpers read one unsigned byte and copy a byte range with bounds checks.
 */
package com.elrifen.library.ota;

public final class HexCodec {
    public static byte[] parseHex(String source, int pos, int length) {
        return parseHexBytes(source, pos, length, 8, false);
    }

    public static byte[] parseHexBytes(String source, int pos, int length, int bits, boolean reverse) {
        // count is the number of digit groups, size the minimum array length. Both are halves
        // rounded up, of length and of bits.
        int last = length % 2, count = (length / 2 + last), size = bits / 2 + bits % 2, counter = Math.max(count, size);
        byte[] data = new byte[counter];
        for (int index = 0; index < count; index++) {
            int offset = count - 1 - index;
            if (reverse) offset = index;
            // The odd leading (or trailing, when reversed) digit stands alone
            boolean last2 = (reverse ? index == count - 1 : index == 0) && last == 1;
            byte value = 0;
            String code = source.substring(pos, pos + (last2 ? 1 : 2));
            for (int i = 0; i < code.length(); i++) {
                value = (byte) (value << 4);
                char c = code.charAt(i);
                // A character that isn't a hex digit still shifts the value but adds nothing, so
                // it reads as 0.
                if ('0' <= c && c <= '9') value += c - '0';
                else if ('a' <= c && c <= 'f') value += 10 + c - 'a';
                else if ('A' <= c && c <= 'F') value += 10 + c - 'A';
            }
            if (reverse && last2) value <<= 4;
            data[offset] = value;
            pos += last2 ? 1 : 2;
        }
        // size never falls below count for parseHexReversed, so only parseHex truncates. It keeps
        // the lowest indices, which hold the string's last 8 digits.
        if (size < count) {
            byte[] tmp = new byte[size];
            System.arraycopy(data, 0, tmp, 0, size);
            data = tmp;
        }
        return data;
    }

    public static byte[] parseHexReversed(String source, int pos, int length) {
        return parseHexBytes(source, pos, length, length, true);
    }

    /**
     * The loop starts and ends at offset, so this returns the unsigned byte at offset, or 0 when
     * offset is out of range.
     */
    public static int readInt(byte[] data, int offset) {
        int result = 0;
        if (offset >= 0 && offset + 1 <= data.length) {
            for (int i = offset + 1 - 1; i >= offset; i--) {
                result = (result << 8) + (data[i] & 0xFF);
            }
        }
        return result;
    }

    public static byte[] copyBytes(byte[] values, int startIndex, int length) {
        // An invalid range gives an empty array instead of throwing.
        if (startIndex >= 0 && length >= 0 && startIndex + length <= values.length) {
            byte[] results = new byte[length];
            System.arraycopy(values, startIndex, results, 0, length);
            return results;
        }
        return new byte[0];
    }
}
