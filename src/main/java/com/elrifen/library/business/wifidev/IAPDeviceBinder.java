package com.elrifen.library.business.wifidev;

import com.elrifen.library.model.AlfredBinderDevice;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredHotspot;
import com.elrifen.library.model.AlfredWifiList;
import com.elrifen.library.model.RequestCommand;

/**
 * A device joined over its own Wi-Fi access point: connect, then ask for a token, the Wi-Fi list,
 * or send a Wi-Fi config. Results come to the IListener.
 */
public interface IAPDeviceBinder {
    void connect(String ssid);

    void disconnect();

    boolean isConnected();

    void releaseWifiNetwork(String ssid);

    void requestAccessToken();

    void requestWifiList();

    void requestWifiConfig(AlfredHotspot hotspot, String password);

    interface IListener {
        void onConnectSuccess(String ssid);

        void onConnectError(String ssid, AlfredError error);

        void onDisconnected(String ssid);

        void onResponseAccessToken(String token);

        void onResponseWifiList(AlfredWifiList wifiList);

        void onResponseWifiConfig(AlfredBinderDevice device);

        void onResponseError(RequestCommand command, AlfredError error);
    }
}
