/*
 * Gson model of a gateway configuration reply that adds hardware version, model and software
 * version to the fields inherited from APConfigWifiResponseBean.
 */
package com.elrifen.library.business.gateway.model;

import com.elrifen.library.business.wifidev.model.APConfigWifiResponseBean;
import com.google.gson.annotations.SerializedName;

public class GatewayConfigResponseBean extends APConfigWifiResponseBean {

    /**
     * Gson leaves these fields null when the reply lacks the key.
     */
    @SerializedName("hardver")
    private String hardwareVer;

    @SerializedName("model")
    private String model;

    @SerializedName("softver")
    private String softwareVer;

    public String getHardwareVer() {
        return hardwareVer;
    }

    public String getModel() {
        return model;
    }

    public String getSoftwareVer() {
        return softwareVer;
    }
}
