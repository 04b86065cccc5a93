/*
 * Parses a ":" data line: 8 hex digits after the colon become the address and the rest become the
 * data, both kept in string order.
 */
package com.elrifen.library.ota;

public final class DataBlock {
    public byte[] address;
    public byte[] data;

    public DataBlock(String line) {
        final int appDataOffset = 9;

        // Lines shorter than 9 characters throw; a line of exactly 9 gives an empty data array.
        if (appDataOffset > line.length())
            throw new IllegalArgumentException("Invalid Data line");

        address = HexCodec.parseHexReversed(line, 1, 8);
        data = HexCodec.parseHexReversed(line, appDataOffset, line.length()-appDataOffset);

    }
}
