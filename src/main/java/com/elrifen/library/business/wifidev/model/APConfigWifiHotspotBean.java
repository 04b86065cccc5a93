/*
 * Holds one Wi-Fi hotspot entry as it appears in compact JSON with short keys, and converts it
 * into the library's AlfredHotspot by copying each field. Entries come from the list parsed in
 * APConfigWifiListBean, whose convert method calls convertHotSpot on each one.
 */
package com.elrifen.library.business.wifidev.model;

import com.elrifen.library.model.AlfredHotspot;
import com.google.gson.annotations.SerializedName;

public class APConfigWifiHotspotBean {
    @SerializedName("i")
    private int index;

    @SerializedName("ss")
    private String ssid;

    /**
     * An integer flag: as isOpen shows, any nonzero value means open and 0 means not open.
     */
    @SerializedName("o")
    private int open;

    @SerializedName("s")
    private int signal;

    @SerializedName("c")
    private int channel;

    /**
     * Copies the raw open integer rather than the boolean, so AlfredHotspot receives the same
     * value that arrived in JSON.
     */
    public AlfredHotspot convertHotSpot() {
        final AlfredHotspot hotspot = new AlfredHotspot();
        hotspot.setIndex(this.index);
        hotspot.setSsid(this.ssid);
        hotspot.setOpen(this.open);
        hotspot.setSignal(this.signal);
        hotspot.setChannel(this.channel);
        return hotspot;
    }

    public APConfigWifiHotspotBean(int index, String ssid, int open, int signal, int channel) {
        this.index = index;
        this.ssid = ssid;
        this.open = open;
        this.signal = signal;
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }

    public int getIndex() {
        return index;
    }

    public int getSignal() {
        return signal;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isOpen() {
        return this.open != 0;
    }
}
