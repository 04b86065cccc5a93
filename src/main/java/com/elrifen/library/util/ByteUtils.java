package com.elrifen.library.util;

/**
 * Byte helpers for the framed socket and datagram channels; shorts are big-endian, as the TCP
 * frame header is.
 */
public final class ByteUtils {
    public static String bytesToHex(byte[] bytes) {
        return CommonUtils.bytesToHex(bytes);
    }

    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static short bytesToShort(byte[] bytes) {
        return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }
}
