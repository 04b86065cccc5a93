package com.elrifen.library.lock;

import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.util.CommonUtils;

import java.util.Arrays;
import java.util.Locale;

public final class FrameBuilder extends TaskBase {

    /**
     * Build out-packet to communicate with the ble lock hardware.
     * @param key       The key type.
     * @param params    The frame parameters.
     * @return the frame bytes
     */
    public static byte[] buildFrame(byte key, byte[] params) {
        String.format(Locale.getDefault(), "buildRequestFrame(0x%02X, \"%s\")", key, CommonUtils.bytesToHex(params));
        // A frame is always 20 bytes: 4 header bytes followed by 16 payload bytes, zero-padded.
        byte[] out = new byte[20];

        Arrays.fill(out, (byte) 0);

        // payload starts at offset 4
        System.arraycopy(params, 0, out, 4, params.length);

        // The checksum is a byte sum that wraps modulo 256. For example, payload {0x80, 0x90}
        // gives 0x10.
        byte sum = 0x00;
        for (byte b : params)
            sum += b;

        // Frame Structure:    [ 2B zero + 1B payload checksum + 1B key + 16B payload ]
        //                                 ^sum of payload bytes
        out[2] = sum;
        out[3] = key;

        CommonUtils.bytesToHex(out);
        return out;
    }
}
