/*
 * Request bean that wraps a raw frame and its sequence number in a JSON message tagged with the
 * "cmd" request. The frame goes under "data" as hex text and the number goes under "seq".
 */
package com.elrifen.library.business.wifidev.model;

import com.elrifen.library.util.CommonUtils;
import com.google.gson.annotations.SerializedName;

public class APConfigBleRequestBean extends APConfigRequestBean {
    public static final String CMD_BLE_REQUEST = "cmd";

    @SerializedName("seq")
    private int sequence;

    @SerializedName("data")
    private String frame;

    public APConfigBleRequestBean(int sequence, byte[] frame) {
        super(CMD_BLE_REQUEST);
        this.sequence = sequence;
        // The bytes are kept as a hex string so they travel as plain JSON text.
        this.frame = CommonUtils.bytesToHex(frame);
    }
}
