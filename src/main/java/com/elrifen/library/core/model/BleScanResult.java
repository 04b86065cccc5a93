/*
 * Parses BLE advertisement bytes into a lock's identity (device ID, platform, type) or into an
 * event payload. build walks the record as length-prefixed entries and looks for manufacturer data
 * with company ID 0x06F3, while compatibleBuild searches the raw bytes for the pattern FF F3 06.
 * Both then read bit 0x20 of the next byte to pick an event block (checksum and 16 bytes) or a
 * normal block (platform, model and a 13-byte ID). A record with no such block, or one that throws
 * while parsing, yields null rather than a partial object.
 */
package com.elrifen.library.core.model;

import com.elrifen.library.model.DeviceType;
import com.elrifen.library.util.CommonUtils;

import java.util.Locale;

public class BleScanResult {

    private static final String TAG = "BleScanResult";

    // region LOG_DEBUG
    private static void debug(String content) {
    }
    /**
     * Formats with the default locale and passes the text to the one-argument overload, whose body
     * discards it.
     */
    private static void debug(String format, Object... args) {
        debug(String.format(Locale.getDefault(), format, args));
    }
    // endregion

    // region LOG_ERROR
    private static void error(String content) {
    }
    private static void error(String format, Object... args) {
        error(String.format(Locale.getDefault(), format, args));
    }
    // endregion

    // region LOG_TRACE
    private static void trace(String content) {
    }
    private static void trace(String format, Object... args) {
        trace(String.format(Locale.getDefault(), format, args));
    }
    // endregion

    // region LOG_WARN
    private static void warn(String content) {
    }
    private static void warn(String format, Object... args) {
        warn(String.format(Locale.getDefault(), format, args));
    }
    // endregion

    public static BleScanResult build(byte[] scanRecord) {
        // A null or empty record gives null, as does a record in which no event or normal block is
        // parsed.
        if (null == scanRecord || scanRecord.length == 0) {
            return null;
        }
        debug("# scanRecord   : %s", CommonUtils.bytesToHex(scanRecord));
        BleScanResult result = new BleScanResult();
        if (result.parseAdvData(scanRecord)) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Used for devices that advertise no name; it finds blocks by byte pattern, not by entry
     * lengths.
     */
    public static BleScanResult compatibleBuild(byte[] scanRecord) {
        if (null == scanRecord || scanRecord.length == 0) {
            return null;
        }
        debug("# scanRecord   : %s", CommonUtils.bytesToHex(scanRecord));
        BleScanResult result = new BleScanResult();
        if (result.parseAdvDataCompatible(scanRecord)) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * checksum and event are set only by an event block, and deviceID, devicePlatform and
     * deviceType only by a normal block; a record may carry both kinds.
     */
    private int checksum;

    private String deviceID;

    private DevicePlatform devicePlatform;

    private DeviceType deviceType;

    private boolean hasEvent;

    private boolean hasNormal;

    private byte[] event;

    private BleScanResult() {
    }

    private DevicePlatform toDevicePlatform(byte data) {
        // Takes the top three bits of the platform byte: 0x45 masks to 0x40, which shifts to 2, so
        // fromCode(2). The mask keeps the result in 0 to 7.
        byte value = (byte) ((data & 0xE0) >> 5);
        return DevicePlatform.fromCode(value & 0xFF);
    }

    private boolean parseAdvData(byte[] scanRecord) {
        try {
            // The walk starts at offset 3, leaving the first three bytes unparsed; each entry is a
            // length byte counting type and data, so the next entry starts at index + length + 1,
            // e.g. length 26 at offset 3 moves to offset 30.
            int index = 3;
            while (index < scanRecord.length) {
                /* Get length */
                int length = scanRecord[index] & 0xFF;
                debug("## TLV length: %d", length);
                // A zero length byte is skipped one byte at a time.
                if (length == 0) {
                    debug("# TLV data length is zero!");
                    index += 1;
                    continue;
                }
                /* Check length */
                if (index + length > scanRecord.length) {
                    debug("# TLV data length out of bounds!");
                    break;
                }
                /* Get type */
                byte type = scanRecord[index + 1];
                debug("## TLV type: 0x%02X", type);
                // Entry type 0xFF is manufacturer-specific data; its first two data bytes are the
                // company ID.
                if ((type & 0xFF) == 0xFF) { /* Manufacturer Specific Data */
                    debug("## Parsing manufacturer specific data ...");
                    /* Get company ID */
                    byte[] companyID = new byte[2];
                    System.arraycopy(scanRecord, index + 2, companyID, 0, companyID.length);
                    /* Check company ID */
                    if (CommonUtils.bytesToShort(companyID) != 0x06F3) {
                        debug("# Illegal ADV Company ID (0x%02X%02X)!", companyID[0], companyID[1]);
                        return false;
                    }
                    /* Parse sequence */
                    if ((scanRecord[index + 4] & 0x20) > 0) {
                        debug("## This is a ADV Event");
                        hasEvent = true;
                        parseAdvEvent(scanRecord, index +  4);
                    } else {
                        debug("## This is a ADV Normal");
                        hasNormal = true;
                        parseAdvNormal(scanRecord, index +  4);
                    }
                }
                index = index + length + 1;
            }
            // True once any block has parsed; out-of-range reads from truncated data throw and end
            // up as false.
            return hasEvent || hasNormal;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The pattern is the manufacturer data type followed by the company ID bytes, found at any
     * offset. After each block the search resumes just past it, so one record can yield both kinds
     * of block.
     */
    private boolean parseAdvDataCompatible(byte[] scanRecord) {
        try {
            byte[] platformID = new byte[]{(byte) 0xFF, (byte) 0xF3, (byte) 0x06};
            int index = 0;
            while (index < scanRecord.length) {
                debug("Search %s from %d to %d", CommonUtils.bytesToHex(platformID), index,
                        scanRecord.length);
                /* Search platform ID */
                int matchIndex = -1;
                for (int scanStart = index; scanStart < scanRecord.length && matchIndex == -1; scanStart++) {
                    int searchStart = 0;
                    // Compares byte by byte from scanStart and stops on a full match or at the end
                    // of the record.
                    while (scanRecord[scanStart + searchStart] == platformID[searchStart]) {
                        if (searchStart + 1 >= platformID.length) {
                            matchIndex = scanStart;
                            break;
                        }
                        searchStart++;
                        if (scanStart + searchStart >= scanRecord.length) {
                            break;
                        }
                    }
                }
                debug("Find %s in %d", CommonUtils.bytesToHex(platformID), matchIndex);
                // With no further match the loop ends; the result then depends only on whether an
                // earlier block parsed.
                if (matchIndex == -1) {
                    if (hasEvent || hasNormal) {
                        break;
                    }
                    debug("# Missing Alfred Company ID!");
                    break;
                }
                /* Parse sequence */
                if ((scanRecord[matchIndex + platformID.length] & 0x20) > 0) {
                    debug("## This is a ADV Event");
                    hasEvent = true;
                    // parseAdvEvent returns the offset of the first event byte, and 16 more skips
                    // the event: a sequence byte at 8 gives 10, so the search resumes at 26.
                    index = parseAdvEvent(scanRecord, matchIndex + platformID.length)
                            + 16;
                } else {
                    debug("## This is a ADV Normal");
                    hasNormal = true;
                    // parseAdvNormal returns the offset of the first ID byte, and 13 more skips
                    // the ID: a sequence byte at 8 gives 11, so the search resumes at 24.
                    index = parseAdvNormal(scanRecord, matchIndex + platformID.length)
                            + 13;
                }
            }
            return hasEvent || hasNormal;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Layout from index: sequence byte, checksum byte, then 16 event bytes; fewer than 16
     * remaining throws, which the caller catches.
     */
    private int parseAdvEvent(byte[] scanRecord, int index) {
        int sequence = scanRecord[index] & 0x1F;
        debug("# sequence     : %d", sequence);
        checksum = scanRecord[++index] & 0xFF;
        debug("# checksum     : %d", checksum);
        event = new byte[16];
        System.arraycopy(scanRecord, ++index, event, 0, event.length);
        debug("# adv event    : %s", CommonUtils.bytesToHex(event));
        return index;
    }

    /**
     * Layout from index: sequence byte, platform byte, model byte, then 13 ID bytes made
     * printable; the model is only logged and the type is always DOOR_LOCK.
     */
    private int parseAdvNormal(byte[] scanRecord, int index) {
        int sequence = scanRecord[index] & 0x1F;
        debug("# sequence       : %d", sequence);
        deviceType = DeviceType.DOOR_LOCK;
        debug("# deviceType     : %s", deviceType.name());
        devicePlatform = toDevicePlatform(scanRecord[++index]);
        debug("# devicePlatform : %s", devicePlatform.name());
        byte modelCode = scanRecord[++index];
        debug("# deviceModel    : %d", modelCode);
        byte[] deviceIDData = new byte[13];
        System.arraycopy(scanRecord, ++index, deviceIDData, 0, deviceIDData.length);
        deviceID = CommonUtils.toPrintableString(deviceIDData);
        debug("# deviceID       : %s", deviceID);
        return index;
    }

    public int getChecksum() {
        return checksum;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public DevicePlatform getDevicePlatform() {
        return devicePlatform;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Returns the stored array itself, so changes by the caller alter this result.
     */
    public byte[] getEvent() {
        return event;
    }

    public boolean hasEvent() {
        return hasEvent;
    }

    public boolean hasNormal() {
        return hasNormal;
    }

}
