/*
 * Wraps the hotspot list sent under "wl" and turns it into AlfredHotspot objects.
 */
package com.elrifen.library.business.wifidev.model;

import com.elrifen.library.model.AlfredHotspot;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class APConfigWifiListBean {
    @SerializedName("wl")
    private List<APConfigWifiHotspotBean> hotspots;

    /**
     * The output keeps the input's order and size, and an empty input gives an empty list. A null
     * input throws NullPointerException on iteration, and getHotspots returns null when "wl" was
     * absent from the parsed JSON.
     */
    public static List<AlfredHotspot> convert(List<APConfigWifiHotspotBean> raws) {
        final List<AlfredHotspot> hotspots = new ArrayList<AlfredHotspot>();
        for (APConfigWifiHotspotBean raw : raws) {
            hotspots.add(raw.convertHotSpot());
        }
        return hotspots;
    }

    public List<APConfigWifiHotspotBean> getHotspots() {
        return hotspots;
    }
}
