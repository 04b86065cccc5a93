package app.ble.stack;

/**
 * Manufacturer data (AD type 0xFF) a lock advertises: company id (2 bytes, little-endian),
 * the marker 0x4A, then a flags byte: bits 0-1 status, bit 2 near-only, bit 3 secure mode.
 */
public class ProximityPacket {
    public static final byte MARKER = 0x4A;

    private final byte[] data;

    public ProximityPacket(byte[] data) {
        this.data = data;
    }

    public boolean isValid() {
        return data != null && data.length == 4 && data[2] == MARKER;
    }

    public int getStatus() {
        return data[3] & 0x03;
    }

    public boolean isNear() {
        return (data[3] & 0x04) != 0;
    }

    public Mode getMode() {
        return new Mode((data[3] & 0x08) != 0);
    }

    public static class Mode {
        private final boolean secure;

        Mode(boolean secure) {
            this.secure = secure;
        }

        public boolean isSecure() {
            return secure;
        }
    }
}
