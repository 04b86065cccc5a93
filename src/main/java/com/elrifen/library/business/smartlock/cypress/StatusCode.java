/*
 * Maps the status byte of a Cypress OTA response to one of these constants and to a localized
 * message. fromResponse uses the integer read at offset 1 as the constant's ordinal, so the order
 * of the constants is the device's code table. For example, a value of 8 gives CASE_ERR_CHECKSUM.
 */
package com.elrifen.library.business.smartlock.cypress;

import com.elrifen.library.R;
import com.elrifen.library.ota.HexCodec;
import com.elrifen.library.util.CommonUtils;

/**
 * <p>Status code definition.</p>
 */
enum StatusCode {
    CASE_SUCCESS(R.string.ota_return_success),
    CASE_ERR_1(R.string.ota_return_error_1),
    CASE_ERR_VERIFY(R.string.ota_return_error_verify),
    CASE_ERR_LENGTH(R.string.ota_return_error_length),
    CASE_ERR_DATA(R.string.ota_return_error_data),
    CASE_ERR_CMD(R.string.ota_return_error_cmd),
    CASE_ERR_6(R.string.ota_return_error_6),
    CASE_ERR_7(R.string.ota_return_error_7),
    CASE_ERR_CHECKSUM(R.string.ota_return_error_checksum),
    CASE_ERR_9(R.string.ota_return_error_9),
    CASE_ERR_ROW(R.string.ota_return_error_row),
    CASE_ERR_ROW_ACCESS(R.string.ota_return_error_row_access),
    CASE_ERR_12(R.string.ota_return_error_12),
    CASE_ERR_13(R.string.ota_return_error_13),
    CASE_ERR_14(R.string.ota_return_error_14),
    /**
     * With 16 constants, ordinals run from 0 to 15; a value of 15 already lands on
     * CASE_ERR_UNKNOWN, and any higher or negative value is mapped to it explicitly.
     */
    CASE_ERR_UNKNOWN(R.string.ota_return_error_unk);

    public static final int RESP_STATUS_CODE_START = 1;
    public static final int RESP_STATUS_CODE_SIZE = 1;
    public static final int RESP_DATA_START = 4;

    private int description;

    StatusCode(int description) {
        this.description = description;
    }

    /**
     * Reordering or inserting constants above would silently change which device code maps to
     * which status.
     */
    public static StatusCode fromResponse(byte[] charValue) {
        StatusCode[] codes = StatusCode.values();
        int pos = HexCodec.readInt(charValue, RESP_STATUS_CODE_START);
        if ((pos < 0) || (pos >= codes.length)) {
            return CASE_ERR_UNKNOWN;
        }
        return codes[pos];
    }

    public String toDescription() {
        return CommonUtils.getResourceString(description);
    }
}
