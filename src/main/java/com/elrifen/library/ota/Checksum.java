/*
 * Computes a firmware checksum whose algorithm depends on the type. Type 1 runs a bitwise
 * reflected CRC-CCITT (polynomial 0x8408, seed 0xFFFF, inverted at the end, bytes swapped). Any
 * other type returns the two's complement of the unsigned byte sum.
 */
package com.elrifen.library.ota;

public final class Checksum {

    public static final class Crc32 {
        public static final long[] TABLE = {
                0L, 274646895L, 549293790L, 820201905L,
                1098587580L, 1361435347L, 1640403810L, 1905808397L,
                2197175160L, 2460548119L, 2722870694L, 2987750089L,
                3280807620L, 3553878443L, 3811616794L, 4084100981L
        };
    }

    // 计算校验和的方法
    public static int compute(int checksum_type, byte[] data, int length) {
        if (checksum_type == 1) {
            // CRCCCITT
            if (length == 0)
                return 0xffff0000;
            int crc = 0xffff;
            for (int i = 0; i < length; ++i) {
                byte b = data[i];
                for (int j = 0; j < 8; ++j) {
                    // Processes bits least-significant first: shift right, then xor 0x8408 when
                    // the bit shifted out differs from the input bit.
                    int crc_bit = crc & 0x01;
                    int in_bit = (b & 0x01);
                    crc = crc >> 1;
                    if ((crc_bit ^ in_bit) > 0) {
                        crc = crc ^ 0x8408;
                    }
                    // The shift sign-extends negative bytes, but only bit 0 is read on each of the
                    // 8 rounds, so the copied-in high bits never matter.
                    b = (byte) (b >> (byte) 1);
                }
            }
            // Inverts the CRC, then swaps its two low bytes and masks to 16 bits. Example: an
            // inverted low half of 0x1234 returns 0x3412.
            crc = ~crc;
            int high = crc;
            crc = crc << 8;
            crc = crc | ((high >> 8) & 0xff);
            return crc & 0xffff;
        } else {
            int sum = 0;
            int i = length;
            // two's complement of the byte sum
            while (i-- > 0)
                sum += data[i] & 0xff;

            // Example: bytes {0x01, 0xFF} sum to 256 and return -256, whose low byte is 0x00.
            return -sum;
        }
    }
}
