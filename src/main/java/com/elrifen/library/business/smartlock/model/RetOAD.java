/*
 * Maps the one-byte response code of an OAD update to a constant and to its localized message.
 * valueFrom scans the constants in declaration order and returns the first whose code matches. A
 * code with no match gives OAD_UNKNOWN, so callers never get null.
 */
package com.elrifen.library.business.smartlock.model;

import com.elrifen.library.R;
import com.elrifen.library.util.CommonUtils;

/**
 * <p>OAD 升级响应代码.</p>
 */
public enum RetOAD {
    OAD_SUCCESS(0x00, R.string.oad_return_success),
    OAD_CRC_ERR(0x01, R.string.oad_return_crc_error),
    OAD_FLASH_ERR(0x02, R.string.oad_return_flash_error),
    OAD_BUFFER_OFL(0x03, R.string.oad_return_buffer_ofl),
    OAD_ALREADY_STARTED(0x04, R.string.oad_return_already_started),
    OAD_NOT_STARTED(0x05, R.string.oad_return_not_started),
    OAD_DL_NOT_COMPLETE(0x06, R.string.oad_return_dl_not_complete),
    OAD_NO_RESOURCES(0x07, R.string.oad_return_no_resource),
    OAD_IMAGE_TOO_BIG(0x08, R.string.oad_return_image_too_big),
    OAD_INCOMPATIBLE_IMAGE(0x09, R.string.oad_return_imcompatible_image),
    OAD_INVALID_FILE(0x0A, R.string.oad_return_invalid_file),
    OAD_INCOMPATIBLE_FILE(0x0B, R.string.oad_return_imcompatible_file),
    OAD_AUTH_FAIL(0x0C, R.string.oad_return_auth_fail),
    OAD_EXT_NOT_SUPPORTED(0x0D, R.string.oad_return_ext_not_supported),
    OAD_DL_COMPLETE(0x0E, R.string.oad_return_dl_complete),
    OAD_CCCD_NOT_ENABLED(0x0F, R.string.oad_return_cccd_not_enabled),
    OAD_IMG_ID_TIMEOUT(0x10, R.string.oad_return_img_id_timeout),

    /**
     * 0xFF is stored as the byte -1, so valueFrom((byte) 0xFF) matches this constant directly
     * instead of reaching the fallback.
     */
    OAD_UNKNOWN(0xFF, R.string.oad_return_unknown); // unknown

    /**
     * OAD 响应代码.
     */
    private byte code;
    /**
     * 对应的描述.
     */
    private int description;

    /**
     * 构造函数.
     *
     * @param code        响应代码
     * @param description 响应代码对应的描述
     */
    RetOAD(int code, int description) {
        // Narrowing to byte keeps only the low 8 bits; codes above 0x7F become negative, and 0xFF
        // becomes -1.
        this.code = (byte) code;
        this.description = description;
    }

    /**
     * 获取响应代码对应的对象.
     *
     * @param code 响应代码
     * @return 对应的对象
     */
    public static RetOAD valueFrom(byte code) {
        // Linear scan over 18 constants; as every code is distinct, the first match is the only
        // match.
        for (final RetOAD item : values()) {
            if (item.code == code) {
                return item;
            }
        }

        return OAD_UNKNOWN;
    }

    /**
     * 获取相应的代码值.
     *
     * @return 响应代码
     */
    public byte toCode() {
        return code;
    }

    /**
     * 获取响应代码所代表的描述.
     *
     * @return 描述
     */
    public String toDescription() {
        // The resource id is resolved on every call, so the text follows whatever the current
        // resources hold rather than being cached.
        return CommonUtils.getResourceString(description);
    }
}
