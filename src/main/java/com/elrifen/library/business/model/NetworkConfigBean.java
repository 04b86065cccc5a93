/*
 * Holds Wi-Fi status fields read from JSON: signal strength, MAC, local IP and SSID.
 */
package com.elrifen.library.business.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class NetworkConfigBean {

	@SerializedName("wifiSignal")
	private int wifiSignal;

	@SerializedName("wlanMac")
    private String mac;

	@SerializedName("localIp")
    private String ip;

	@SerializedName("ssid")
	private String ssid;

	public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getSsid() {
        return ssid;
    }

    public int getWifiSignal() {
        return wifiSignal;
    }

    /**
     * Only a negative reading is formatted, for example -60 gives "-60 dBm"; zero, including the
     * default when the field is absent, or any positive value gives "N/A".
     */
    public String printWifiSignal() {
        String desc = "N/A";
		if (wifiSignal < 0) {
			desc = String.format(Locale.getDefault(), "%d dBm", wifiSignal);
		}
        return desc;
    }
	
}
