/*
 * Request body for sending a Wi-Fi choice to a gateway, built from the caller's index, SSID,
 * password and token plus the AP server host and port taken from SessionState.
 */
package com.elrifen.library.business.gateway.model;

import com.elrifen.library.business.wifidev.model.ApConfigSetWifiConfigBean;
import com.elrifen.library.session.SessionState;
import com.google.gson.annotations.SerializedName;

public class GatewayConfigSetWifiConfigBean extends ApConfigSetWifiConfigBean {

    /**
     * 该参数已经废弃
     */
    @Deprecated
    @SerializedName("reconfig")
    private String reconfig;

    public GatewayConfigSetWifiConfigBean(int index, String ssid, String password, String token) {
        this.index = index;
        this.ssid = ssid;
        this.password = password;
        this.token = token;
        // The host and port are read once, at construction, so a later SessionState change does
        // not reach an existing instance.
        this.serverURL = SessionState.getApServerHost();
        this.serverPort = SessionState.getApServerPort();
        this.reconfig = "0";
    }
}
