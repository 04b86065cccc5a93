/*
 * Gson model of one hotspot in a gateway's Wi-Fi scan list, mapping the short JSON keys to
 * channel, index, open flag, signal and SSID.
 */
package com.elrifen.library.business.gateway.model;

import com.google.gson.annotations.SerializedName;

public class GatewayConfigWifiHotspotBean {

    @SerializedName("ch")
    private int channel;

    /**
     * The initializer runs in the implicit no-arg constructor, so a hotspot whose JSON has no "i"
     * key keeps -1 rather than 0.
     */
    @SerializedName("i")
    private int index = -1;

    @SerializedName("open")
    private int open;

    @SerializedName("signal")
    private int signal;

    @SerializedName("ssid")
    private String ssid;

    public int getChannel() {
        return channel;
    }

    public int getIndex() {
        return index;
    }

    public int getOpen() {
        return open;
    }

    public int getSignal() {
        return signal;
    }

    public String getSsid() {
        return ssid;
    }
}
