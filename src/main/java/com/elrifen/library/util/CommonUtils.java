/*
 * Static helpers for byte and hex conversion, date and resource formatting, connectivity and clock
 * checks, and storing strings in SharedPreferences after native encryption. Byte helpers use
 * little-endian order, so shortToBytes and bytesToShort invert each other, and bytesToHex and
 * hexToBytes round-trip uppercase hex. Resource, locale, preference and connectivity methods reach
 * the app through LibraryController.getInstance().context, which must be set before they run.
 * savePreference stores Base64 of JNIUtils.encryptText output and loadDecryptedPreference reverses
 * it, both through one lazily opened SharedPreferences cached in PrefsHolder.prefs. Most methods
 * swallow exceptions and return an empty, zero or fallback value.
 */
package com.elrifen.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.StringRes;

import com.elrifen.library.jni.JNIUtils;
import com.elrifen.library.session.LibraryController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.apache.commons.net.ntp.NTPUDPClient;

public final class CommonUtils {

    /**
     * Widens a signed byte to 0..255, e.g. (byte)0xF0, which is -16, becomes 240.
     */
    public static int toUnsignedByte(byte b) {
        return b & 0xFF;
    }

    /**
     * Asks the NTP host for the time and returns the server's transmit timestamp in epoch
     * milliseconds; a lookup failure, a timeout after 2000 ms or any other exception yields 0, so
     * callers must treat 0 as no answer. The call blocks on the network.
     */
    public static long getNetworkTime() {
        NTPUDPClient ntpClient = new NTPUDPClient();
        try {
            ntpClient.setDefaultTimeout(java.time.Duration.ofMillis(2000));
            return ntpClient.getTime(InetAddress.getByName("time-a.nist.gov")).getMessage().getTransmitTimeStamp().getTime();
        } catch (Exception e) {
            return 0;
        } finally {
            // Closes the UDP socket on both the success and the failure path.
            ntpClient.close();
        }
    }

    /**
     * Renders all 32 bits, most significant byte first, with a space after every 4 bits including
     * a trailing one; e.g. 5 gives seven groups of 0000, then 0101 and a space.
     */
    public static String intToBinaryString(int value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 4 - 1; i >= 0; i--) {
            // Extracts byte i counting from the top: i = 3 takes bits 24 to 31.
            byte unsignedValue = (byte) ((value >> (8 * i)) & (0xFF));
            for (int j = 0; j < 8; j++) {
                int nextBit = 0x80 >> j;
                // The mask is at most 0x80, so the AND is never negative even though the byte is
                // signed; any set bit makes it positive.
                sb.append((nextBit & unsignedValue) > 0 ? "1" : "0");
                if (j == 3 || j == 7) {
                    sb.append(" ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Formats a string resource with the given arguments; an unknown id returns an empty string
     * rather than throwing.
     */
    public static String getFormattedResourceString(@StringRes int id, Object... formatArgs) {
        try {
            return LibraryController.getInstance().context.getResources().getString(id, formatArgs);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    public static String formatDate(long timeMs) {
        return formatDateWithZone(timeMs, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
    }

    /**
     * Formats with the current app locale and the given zone; if anything throws, such as an
     * invalid pattern, the fixed epoch text below is returned whatever the pattern was.
     */
    public static String formatDateWithZone(long timeMs, String pattern, TimeZone zone) {
        String date = "1970-01-01 00:00:00";

        try {
            Locale currentLocale = getCurrentLocale();
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, currentLocale);
            sdf.setTimeZone(zone);
            date = sdf.format(new Date(timeMs));
        } catch (Exception e) {
            // DO NOTHING
        }

        return date;
    }

    /**
     * Writes one element per line, each tab-indented and followed by a comma, inside brackets; an
     * empty list gives an opening bracket, a newline and a closing bracket, and a null list
     * throws.
     */
    public static <T> String listToString(List<T> list) {
        StringBuilder builder = new StringBuilder();
        builder.append("[\n");
        for (T t : list) {
            builder.append("\t");
            builder.append(t == null ? "null" : t.toString());
            builder.append(",");
            builder.append("\n");
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Parse a byte-array to printable string
     *
     * @param bytes byte-array
     * @return printable string
     */
    public static String toPrintableString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Keeps only printable ASCII from space to tilde; Java bytes are signed, so values
            // 0x80 and above are negative and dropped with the control codes. E.g. {0x41, 0x0A,
            // 0x42} gives AB.
            if (b >= 0x20 && b <= 0x7E) {
                sb.append((char)b);
            }
        }
        return sb.toString();
    }

    /**
     * Always returns exactly length bytes as hex, padding with zero bytes when the source runs
     * short; e.g. 5 source bytes, from 3, length 4 copies 2 bytes and yields 4 hex digits followed
     * by 0000. A null array or from past the end gives an empty string.
     */
    public static String sliceBytesToHex(byte[] rawBytes, int from, int length) {
        if (rawBytes == null || rawBytes.length < from) {
            return "";
        }

        byte[] slicedBytes = new byte[length];
        Arrays.fill(slicedBytes, (byte)0);

        final int remainingLength = rawBytes.length - from;
        // Copies the smaller of length and the bytes left after from.
        if (remainingLength > length) {
            System.arraycopy(rawBytes, from, slicedBytes, 0, length);
        } else {
            System.arraycopy(rawBytes, from, slicedBytes, 0, remainingLength);
        }

        return bytesToHex(slicedBytes);
    }

    /**
     * Save encrypted text to sharePreferences
     *
     * @param name Prefs name
     * @param obj  Text that need encrypt
     */
    public static void savePreference(String name, String obj) {
        final String putInString = "putInString(\"%s\", \"%s\")";
        String.format(putInString, name, obj);

        // Null or empty text is not stored, so any earlier value under the same name stays in
        // place.
        if (TextUtils.isEmpty(obj)) {
            return;
        }

        try {
            // Encrypts the text's bytes natively, then Base64-encodes without line breaks so the
            // result fits a string preference. If either step throws, obj keeps the plain text and
            // that is what gets stored.
            byte[] bytes = JNIUtils.encryptText(obj.getBytes());
            String.format("Encrypted bytes   : \"%s\"", bytesToHex(bytes));
            obj = new String(Base64.encode(bytes, Base64.NO_WRAP), StandardCharsets.UTF_8);
            try {
                String.format("EncryptText       : \"%s\"", obj);
            } catch (Exception e) {
                // Do Nothing.
            }
        } catch (Exception e) {
            // DO NOTHING
        }

        // Opens the private preferences file once and caches it in PrefsHolder.prefs, shared with
        // loadDecryptedPreference.
        if (PrefsHolder.prefs == null) {
            PrefsHolder.prefs = LibraryController.getInstance().context.getSharedPreferences("alfred-common", Context.MODE_PRIVATE);
        }
        SharedPreferences prefs = PrefsHolder.prefs;
        Object value = obj;
        SharedPreferences.Editor editor = null;
        if (value instanceof String) {
            editor = prefs.edit().putString(name, (String) value);
        } else if (value instanceof Integer) {
            editor = prefs.edit().putInt(name, (int) value);
        } else if (value instanceof Boolean) {
            editor = prefs.edit().putBoolean(name, (boolean) value);
        } else if (value instanceof Float) {
            editor = prefs.edit().putFloat(name, (float) value);
        } else if (value instanceof Long) {
            editor = prefs.edit().putLong(name, (long) value);
        } else {
            editor = prefs.edit().putString(name, value.toString());
        }
        // apply commits to memory at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Read byte-array from file
     *
     * @param file File
     * @return byte-array result
     */
    public static byte[] readFileBytes(File file) {
        // A missing file gives an empty array; read errors are swallowed too, so callers cannot
        // tell an empty file from a failure.
        if (!file.exists()) {
            return new byte[0];
        }

        byte[] bytes = new byte[0];
        FileInputStream fis = null;
        try {
            // API 26 and up reads the whole file through NIO; older versions size a buffer from
            // file.length and fill it with one read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                bytes = Files.readAllBytes(file.toPath());
            } else {
                bytes = new byte[(int) file.length()];
                fis = new FileInputStream(file);
                fis.read(bytes);
            }
        } catch (Exception e) {
            // fall down
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // DO NOTHING.
                }
            }
        }
        return bytes;
    }

    /**
     * Parses two hex digits per byte after uppercasing, so lower case is accepted; e.g. 0aff gives
     * {0x0A, 0xFF}. With an odd length the last digit is ignored, since the array holds length / 2
     * bytes.
     */
    public static byte[] hexToBytes(String hexString) {
        if (TextUtils.isEmpty(hexString)) {
            return new byte[0];
        }
        String adjusted = hexString.toUpperCase();

        byte[] ret_bytes = new byte[adjusted.length() / 2];
        char[] hex_chars = adjusted.toCharArray();
        for (int i = 0; i < ret_bytes.length; i++) {
            ret_bytes[i] = (byte) (("0123456789ABCDEF".indexOf(hex_chars[i * 2])) << 4 | ("0123456789ABCDEF".indexOf(hex_chars[i * 2 + 1])));
        }
        return ret_bytes;
    }

    /**
     * Little-endian: 0x1234 gives {0x34, 0x12}.
     */
    public static byte[] shortToBytes(short value) {
        byte[] ret = new byte[2];
        ret[0] = (byte) (value & 0xFF);
        ret[1] = (byte) ((value >> 8) & 0xFF);
        return ret;
    }

    /**
     * Reads the first four bytes little-endian, so {0x01, 0x02, 0x03, 0x04} gives 0x04030201;
     * fewer than four elements makes indexing throw.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = bytes[0] & 0xFF;
        value |= (bytes[1] & 0xFF) << 8;
        value |= (bytes[2] & 0xFF) << 16;
        value |= (bytes[3] & 0xFF) << 24;
        return value;
    }

    /**
     * Same as getFormattedResourceString without arguments; an unknown id returns an empty string.
     */
    public static String getResourceString(@StringRes int id) {
        try {
            return LibraryController.getInstance().context.getResources().getString(id);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /**
     * Reverses savePreference: Base64-decodes the stored value, decrypts it natively and reads the
     * bytes as UTF-8. A missing key gives an empty string; if decoding or decryption throws, the
     * stored text is returned unchanged, which also covers values saved when encryption had
     * failed.
     */
    public static String loadDecryptedPreference(String name) {
        final String takeOutString = "takeOutString(\"%s\")";
        String.format(takeOutString, name);

        if (PrefsHolder.prefs == null) {
            PrefsHolder.prefs = LibraryController.getInstance().context.getSharedPreferences("alfred-common", Context.MODE_PRIVATE);
        }
        SharedPreferences prefs = PrefsHolder.prefs;

        String bestMatch = prefs.getString(name, "");
        String.format("Decrypt \"%s\"", bestMatch);
        if (!TextUtils.isEmpty(bestMatch)) {
            try {
                byte[] base64Encrypted = Base64.decode(bestMatch, Base64.NO_WRAP);
                String.format("Encrypted bytes   : \"%s\"", bytesToHex(base64Encrypted));
                byte[] bytesDecrypted = JNIUtils.decryptText(base64Encrypted);
                String.format("Decrypted bytes   : \"%s\"", bytesToHex(bytesDecrypted));
                final String textDecrypted = new String(bytesDecrypted, StandardCharsets.UTF_8);
                String.format("Decrypted text    : \"%s\"", textDecrypted);
                bestMatch = textDecrypted;
            } catch (Exception e) {
                // DO NOTHING
            }
        }

        return bestMatch;
    }

    /**
     * Two uppercase digits per byte, zero-padded, e.g. {0x0A, (byte)0xFF} gives 0AFF; null or
     * empty input gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            String hexHtr = Integer.toHexString(b & 0xFF).toUpperCase();
            if (hexHtr.length() < 2) {
                builder.append(0);
            }
            builder.append(hexHtr);
        }
        return builder.toString();
    }

    /**
     * API 24 and up returns the first entry of the configured locale list; older versions use the
     * single configuration locale.
     */
    public static Locale getCurrentLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LibraryController.getInstance().context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return LibraryController.getInstance().context.getResources().getConfiguration().locale;
        }
    }

    /**
     * Inverse of shortToBytes: {0x34, 0x12} gives 0x1234; needs at least two bytes.
     */
    public static short bytesToShort(byte[] bytes) {
        short value = (short) (bytes[0] & 0xFF);
        value |= (short) ((bytes[1] & 0xFF) << 8);
        return value;
    }

    /**
     * Get Internet connection status.
     *
     * @return TRUE has validated connection, FALSE no connection.
     */
    public static boolean hasInternetConnection() {
        // Beyond validation, a missing connectivity service, no active network or unknown
        // capabilities all give false.
        ConnectivityManager connectivityManager = (ConnectivityManager) LibraryController.getInstance().context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities != null) {
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        }
        return false;
    }

    /**
     * Check auto time enable status.
     *
     * @return TRUE auto time enabled, FALSE auto time disabled.
     */
    public static boolean isAutoTimeEnabled() {
        try {
            // Reads the global auto time setting, treating a missing value as 0 and any exception
            // as disabled.
            return Settings.Global.getInt(LibraryController.getInstance().context.getContentResolver(), Settings.Global.AUTO_TIME, 0) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * nextInt(Integer.MAX_VALUE - 1) returns 0 to MAX_VALUE - 2, so adding 1 gives 1 to MAX_VALUE
     * - 1, never zero or negative. A new Random seeded from elapsed nanoseconds is built on each
     * call.
     */
    public static int nextPositiveRandomInt() {
        return new Random(SystemClock.elapsedRealtimeNanos()).nextInt(Integer.MAX_VALUE - 1) + 1;
    }
}
