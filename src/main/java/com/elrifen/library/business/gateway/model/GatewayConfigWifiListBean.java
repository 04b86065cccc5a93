/*
 * Holds a gateway's scanned hotspot list as Gson parses it and converts it to the
 * APConfigWifiHotspotBean list used by the shared Wi-Fi code.
 */
package com.elrifen.library.business.gateway.model;

import com.elrifen.library.business.wifidev.model.APConfigWifiHotspotBean;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GatewayConfigWifiListBean {

    @SerializedName("wifilist")
    private List<GatewayConfigWifiHotspotBean> hotspots;

    /**
     * Builds a new list in source order, passing index, SSID, open, signal and channel for each
     * entry. Precondition: hotspots is set, since a reply without "wifilist" leaves it null.
     */
    public List<APConfigWifiHotspotBean> convert() {
        List<APConfigWifiHotspotBean> rslt = new ArrayList<>();
        for (GatewayConfigWifiHotspotBean hotspot : hotspots) {
            APConfigWifiHotspotBean bean = new APConfigWifiHotspotBean(
                    hotspot.getIndex(), hotspot.getSsid(), hotspot.getOpen(),
                    hotspot.getSignal(), hotspot.getChannel());
            rslt.add(bean);
        }
        return rslt;
    }
}
