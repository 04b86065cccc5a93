/*
 * Parses an "@APPINFO:0x<start>,0x<data>" line. The hex digits between the prefix and ",0x" become
 * the start address and the rest become app data, each through parseHex.
 */
package com.elrifen.library.ota;

public final class AppInfo {
    public byte[] startAddress;
    public byte[] appData;

    public AppInfo(String line) {
        final int prefixEnd = "@APPINFO:0x".length();
        final int appDataOffset = line.indexOf(",0x");

        // indexOf gives -1 when ",0x" is missing, which falls below the prefix length and is
        // rejected. The prefix text itself is not checked here.
        if (appDataOffset < prefixEnd)
            throw new IllegalArgumentException("Invalid AppInfo line");

        // parseHex stores the digit pairs last-first in at least 4 bytes. Example: "1234" gives
        // {0x34, 0x12, 0x00, 0x00}.
        startAddress = HexCodec.parseHex(line, prefixEnd, appDataOffset-prefixEnd);
        appData = HexCodec.parseHex(line, appDataOffset+3, line.length()-(appDataOffset+3));

    }
}
