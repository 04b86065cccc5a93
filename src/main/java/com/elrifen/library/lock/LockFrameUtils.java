/*
 * Helpers for the lock's 20-byte frame protocol and related conversions. They build request and
 * acknowledgement frames, convert 4-byte little-endian timestamps, encrypt and decrypt text
 * through JNIUtils with Base64, describe keys and schedules for logs, and check passcodes. Request
 * frames take their key from SessionKeys per command and carry a checksum over the plain payload.
 * All methods are static and keep no state.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;
import android.util.Base64;

import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.jni.JNIUtils;
import com.elrifen.library.util.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class LockFrameUtils {
    public static final int DEFAULT_FLAG = 0;

    /**
     * Adds the default zone's raw offset, which excludes daylight saving, so the result is local
     * standard time in seconds rather than UTC seconds.
     */
    public static long currentTimeSeconds() {
        final TimeZone timeZone = TimeZone.getDefault();
        return (System.currentTimeMillis() + timeZone.getRawOffset()) / 1000;
    }

    /**
     * Needs offset plus 4 bytes in payload, otherwise arraycopy throws. The final mask keeps the
     * value unsigned: bytes 01 00 00 00 give 1 + 946684800, and FF FF FF FF give 4294967295 +
     * 946684800 rather than a negative number.
     */
    public static long readTimestamp(final byte[] payload, final int offset) {
        final byte[] bytes = new byte[4];
        System.arraycopy(payload, offset, bytes, 0, 4);

        // Little-endian unsigned seconds counted from 2000-01-01 00:00:00 UTC
        return ((bytes[3] << 24 & 0xFF000000
                | bytes[2] << 16 & 0xFF0000
                | bytes[1] << 8 & 0xFF00
                | bytes[0] & 0xFF) & 0xFFFFFFFFL) + 946684800L;
    }

    public static String formatTime(final long timestamp, final String pattern, final TimeZone timeZone) {
        String time = "1970-01-01 00:00:00";
        // The timestamp is taken as local seconds, so the raw offset is subtracted to get UTC
        // milliseconds. Example: 3600 in a zone at raw offset +1h gives tm 0, which formats in
        // that zone with pattern yyyy-MM-dd HH:mm:ss as 1970-01-01 01:00:00. Any formatting error
        // leaves the fixed fallback string.
        final long tm = timestamp * 1000 - timeZone.getRawOffset();

        try {
            final DateFormat fmt = new SimpleDateFormat(pattern, Locale.getDefault());
            fmt.setTimeZone(timeZone);

            final Date datetime = new Date(tm);
            time = fmt.format(datetime);
        } catch (Exception e) {
        }

        return time;
    }

    public static String decryptText(String encryptedString) {
        String.format("Decrypt \"%s\"", encryptedString);
        // Null or empty input gives an empty string. The text must be Base64 without line
        // wrapping; if decoding or native decryption throws, the input is returned unchanged.
        if (TextUtils.isEmpty(encryptedString)) return "";

        String decryptedString = encryptedString;

        try {
            final byte[] encryptedBytes = Base64.decode(encryptedString, Base64.NO_WRAP);
            String.format("Encrypted bytes   : \"%s\"", CommonUtils.bytesToHex(encryptedBytes));

            final byte[] decryptedBytes = JNIUtils.decryptText(encryptedBytes);
            String.format("Decrypted bytes   : \"%s\"", CommonUtils.bytesToHex(decryptedBytes));

            decryptedString = new String(
                    decryptedBytes,
                    StandardCharsets.UTF_8
            );
            String.format("Decrypted text    : \"%s\"", decryptedString);
        } catch (Exception e) {
            return encryptedString;
        }

        return decryptedString;
    }

    public static String describeKeys(final KdsLockKey[] keys, final TimeZone timeZone) {
        StringBuilder sb = new StringBuilder();
        sb.append("[\n");

        // A null entry is shown as N/A with an Always schedule. Each entry ends in a comma and
        // newline, so one null key gives "[\n\t{ N/A, \"Always\" },\n]".
        for (KdsLockKey key : keys) {
            sb.append("\t");

            final String describe;
            if (key == null) {
                describe = String.format(Locale.getDefault(), "{ N/A, \"Always\" }");
            } else {
                describe = String.format(Locale.getDefault(), "{ %s, \"%s\" }",
                        key.printName(), key.showSchedule(timeZone));
            }
            sb.append(describe);

            sb.append(",\n");
        }

        sb.append("]");
        return sb.toString();
    }

    public static String describeSchedules(final Schedule[] schedules) {
        StringBuilder sb = new StringBuilder();
        sb.append("[\n");

        // Null schedules print as "{ N/A }"; the layout matches describeKeys.
        for (Schedule schedule : schedules) {
            sb.append("\t");

            final String describe;
            if (schedule == null) {
                describe = String.format(Locale.getDefault(), "{ N/A }");
            } else {
                describe = String.format(Locale.getDefault(), "{ \"%s\" }", schedule.getScheduleString());
            }
            sb.append(describe);

            sb.append(",\n");
        }

        sb.append("]");
        return sb.toString();
    }

    public static byte[] buildAckFrame(final byte command) {
        String.format(Locale.getDefault(), "buildAckFrame(0x%02X, 0x%02X, 0x%02X)", command, (byte) DEFAULT_FLAG, (byte) DEFAULT_FLAG);

        // Ack frames are not encrypted: byte 0 stays 0, byte 1 holds the command, bytes 2 to 4
        // hold DEFAULT_FLAG, and bytes 5 to 19 are zero.
        final byte[] frame = new byte[20];
        Arrays.fill(frame, (byte) 0);

        frame[1] = command;
        frame[2] = DEFAULT_FLAG;
        frame[3] = DEFAULT_FLAG;
        frame[4] = DEFAULT_FLAG;

        final String output = CommonUtils.bytesToHex(frame);

        return frame;
    }

    public static byte[] buildRequestFrame(final byte command, final byte[] payload) {
        // A null or empty key from SessionKeys for this command sends the frame in plain form.
        final byte[] encryptionKey = SessionKeys.getInstance().buildCommandPayload(command);

        String.format(Locale.getDefault(), "buildRequestFrame(0x%02X, \"%s\", \"%s\")",
                command,
                CommonUtils.bytesToHex(payload),
                CommonUtils.bytesToHex(encryptionKey)
        );

        final byte[] frame = new byte[20];
        Arrays.fill(frame, (byte) 0);

        // The payload is zero-padded to 16 bytes; a payload longer than 16 bytes makes arraycopy
        // throw.
        byte[] payloadNew = new byte[16];
        Arrays.fill(payloadNew, (byte) 0);
        if (payload != null) System.arraycopy(payload, 0, payloadNew, 0, payload.length);

        // Frame layout: byte 0 is the encryption flag (0 plain, 1 encrypted), byte 1 stays 0, byte
        // 2 is the checksum, byte 3 the command, and bytes 4 to 19 the payload.
        if (encryptionKey == null || encryptionKey.length == 0) {
            frame[0] = 0;
            System.arraycopy(payloadNew, 0, frame, 4, payloadNew.length);
        } else {
            frame[0] = 1;

            String.format(Locale.getDefault(), "encrypt(\"%s\", \"%s\") ...", CommonUtils.bytesToHex(payloadNew), CommonUtils.bytesToHex(encryptionKey));
            byte[] encrypted = null;
            try {
                encrypted = JNIUtils.encryptPayload(payloadNew, encryptionKey);
                String.format(Locale.getDefault(), "encrypted: %s", CommonUtils.bytesToHex(encrypted));
            } catch (Exception e) {
                throw new IllegalStateException("Payload encryption failed", e);
            }
            // Encryption failure has already been rethrown as IllegalStateException; the
            // ciphertext must be at most 16 bytes to fit after index 4 in the 20-byte frame.
            System.arraycopy(encrypted, 0, frame, 4, encrypted.length);
        }

        // The checksum is the wrapping byte sum of the plain padded payload, even when the frame
        // carries ciphertext. Example: payload {0x01, 0x02} gives 0x03, and {0xFF, 0x02} wraps to
        // 0x01.
        byte checksum = 0;
        for (final byte cell : payloadNew) {
            checksum += cell;
        }

        frame[2] = checksum;
        frame[3] = command;

        final String output = CommonUtils.bytesToHex(frame);

        return frame;
    }

    public static byte[] toTimestampBytes(final long timestamp) {
        // Little-endian seconds counted from 2000-01-01 00:00:00 UTC
        final long time = timestamp - 946684800;
        // Inverse of readTimestamp: 946684801 gives {01, 00, 00, 00}, and only the low 32 bits of
        // the shifted value are kept.
        return new byte[]{
                (byte) (0xFF & time),
                (byte) ((0xFF00 & time) >> 8),
                (byte) ((0xFF0000 & time) >> 16),
                (byte) ((0xFF000000 & time) >> 24 & 0xFF)
        };
    }

    public static byte[] decryptPayload(final byte[] encryptedBytes, final byte[] key) {
        String.format(Locale.getDefault(), "decrypt(\"%s\", \"%s\") ...",
                CommonUtils.bytesToHex(encryptedBytes),
                CommonUtils.bytesToHex(key));

        // Any exception from native decryption is swallowed and null is returned, so callers must
        // check for null.
        byte[] decrypted = null;
        try {
            decrypted = JNIUtils.decryptPayload(encryptedBytes, key);
            String.format(Locale.getDefault(), "decrypted: %s", CommonUtils.bytesToHex(decrypted));
        } catch (Exception e) {
        }
        return decrypted;
    }

    public static String encryptText(String decryptedString) {
        String.format("Encrypt \"%s\"", decryptedString);
        // Null or empty input gives "". The text gets a trailing 0x00 before native encryption,
        // using the platform default charset, and the result is Base64 without line wrapping. On
        // any exception the plain input comes back unchanged.
        if (TextUtils.isEmpty(decryptedString)) return "";

        String returnValue = decryptedString;

        try {
            final byte[] decryptedBytes = decryptedString.getBytes();
            final byte[] plainText = Arrays.copyOf(decryptedBytes, decryptedBytes.length + 1);
            plainText[decryptedBytes.length] = 0x00;   // NUL-terminate the text

            final byte[] encryptedBytes = JNIUtils.encryptText(plainText);
            String.format("Encrypted bytes   : \"%s\"", CommonUtils.bytesToHex(encryptedBytes));

            returnValue = new String(
                    Base64.encode(encryptedBytes, Base64.NO_WRAP),
                    StandardCharsets.UTF_8
            );
            String.format("EncryptText       : \"%s\"", returnValue);
        } catch (Exception e) {
            return decryptedString;
        }

        return returnValue;
    }

    public static boolean isSafeCode(final String passcode) {
        // Rejects null, empty and anything shorter than 4 characters, plus any run of four
        // ascending digits such as "1234" or "0123", or the same digit four times such as "7777".
        // The ascending check does not wrap from 9 to 0, so "7890" passes, and descending runs
        // such as "4321" also pass.
        if (TextUtils.isEmpty(passcode)) {
            return false;
        }

        boolean result = true;
        // Check for four ascending digits in a row
        boolean isIncrease = passcode.matches("^.*(0(?=1)|1(?=2)|2(?=3)|3(?=4)|4(?=5)|5(?=6)|6(?=7)|7(?=8)|8(?=9)){3}\\d.*$");
        // Check for the same digit four times in a row
        boolean isRepeated = passcode.matches("^.*(\\d)\\1{3}.*$");

        if (isIncrease || isRepeated) {
            result = false;
        }

        if (passcode.length() < 4) result = false;
        return result;
    }
}
