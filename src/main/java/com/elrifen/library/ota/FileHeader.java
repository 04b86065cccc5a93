/*
 * Decodes the 24-hex-digit first line of a firmware file into fixed fields, each read in string
 * order: version, a 4-byte silicon ID, revision, checksum type, app ID and a 4-byte product ID.
 */
package com.elrifen.library.ota;

public final class FileHeader {
    public byte version;
    public byte[] siliconId;
    public byte siliconRevision;
    public byte checksumType;
    public byte appId;
    public byte[] productId;

    public FileHeader(String line) {
        // Any other length throws, which FirmwareFile.parse catches and turns into a false result.
        if (line.length() != 24)
            throw new IllegalArgumentException("Invalid Header line");

        version = HexCodec.parseHexReversed(line, 0, 2)[0];
        siliconId = HexCodec.parseHexReversed(line, 2, 8);
        siliconRevision = HexCodec.parseHexReversed(line, 10, 2)[0];
        checksumType = HexCodec.parseHexReversed(line, 12, 2)[0];
        appId = HexCodec.parseHexReversed(line, 14, 2)[0];
        productId = HexCodec.parseHexReversed(line, 16, 8);
    }
}
