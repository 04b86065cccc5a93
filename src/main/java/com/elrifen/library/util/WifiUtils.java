/*
 * Wi-Fi helpers that join, find or remove an open network by SSID and check Wi-Fi state.
 * connectWifi first calls forgetWifi for the same SSID, then on Android 10 and up registers a
 * network suggestion, or on older versions looks up the saved configuration with
 * findConfiguredNetwork, creates one with createWifiConfiguration if absent, and enables it. Saved
 * configurations hold SSIDs wrapped in double quotes, so lookups and new configurations add the
 * quotes and getCurrentSsid strips them. Every method catches exceptions instead of throwing them.
 */
package com.elrifen.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Locale;

public final class WifiUtils {

    /**
     * Builds an open network with no key management and every cipher and protocol set cleared; the
     * SSID is wrapped in double quotes, the form the platform uses for a plain-text name.
     */
    public static WifiConfiguration createWifiConfiguration(String SSID) {
        WifiConfiguration config = null;
        try {
            config = new WifiConfiguration();

            config.allowedAuthAlgorithms.clear();
            config.allowedGroupCiphers.clear();
            config.allowedKeyManagement.clear();
            config.allowedPairwiseCiphers.clear();
            config.allowedProtocols.clear();

            config.SSID = String.format(Locale.getDefault(), "\"%s\"", SSID);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } catch (Exception e) {
            // DO NOTHING.
        }
        return config;
    }

    /**
     * Returns the SSID without surrounding quotes, or null when the manager is missing, the
     * platform reports its <unknown ssid> placeholder, or getSSID returned null, in which case the
     * inner catch leaves ssid null.
     */
    public static String getCurrentSsid(Context context) {
        String ssid = null;

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return null;
            }

            ssid = wifiManager.getConnectionInfo().getSSID();

            try {
                if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }

                if (ssid.equals("<unknown ssid>")) {
                    return null;
                }
            } catch (Exception e) {
                // DO NOTHING.
            }
        } catch (Exception e) {
            // DO NOTHING.
        }
        return ssid;
    }

    public static boolean connectWifi(Context context, String SSID) {
        boolean result = false;

        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager == null) {
                return false;
            }

            // 先忘记网络
            WifiUtils.forgetWifi(context, SSID);

            // On Android 10 and up only a suggestion for an open network with this SSID is
            // registered; result code 0 means the platform accepted the suggestion, not that a
            // connection was made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                WifiNetworkSuggestion suggestion = new WifiNetworkSuggestion.Builder()
                        .setSsid(SSID)
                        .build();
                int resultCode = manager.addNetworkSuggestions(Collections.singletonList(suggestion));
                String.format(Locale.getDefault(), "AddNetworkSuggestions \"%s\" return %d", SSID, resultCode);
                result = resultCode == 0;
                return result;
            }

            WifiConfiguration configuration = findConfiguredNetwork(context, SSID);
            int networkID = 0;
            // Reuses a matching saved configuration, otherwise adds a new open one; addNetwork
            // returns -1 on failure, which the check below rejects.
            if (configuration == null) {
                String.format(Locale.getDefault(), "Missing network \"%s\"! Try to create an new one ...", SSID);
                configuration = createWifiConfiguration(SSID);
                if (configuration == null) {
                    String.format(Locale.getDefault(), "CreateWifiConfiguration \"%s\" failed!", SSID);
                    return false;
                }

                networkID = manager.addNetwork(configuration);
            } else {
                networkID = configuration.networkId;
            }

            if (networkID == -1) {
                String.format(Locale.getDefault(), "Illegal networkID of \"%s\"!", SSID);
                return false;
            }

            // Passing true asks the platform to disable other networks so this one is chosen; the
            // result only says the request was accepted.
            final boolean enableResult = manager.enableNetwork(networkID, true);
            String.format(Locale.getDefault(), "EnableNetwork %s %s", configuration.SSID, enableResult ? "success" : "failed!");
            result = enableResult;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Matches saved networks by their quoted SSID; returns null when none matches, the manager is
     * missing or reading the list throws.
     */
    public static WifiConfiguration findConfiguredNetwork(Context context, String SSID) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return null;
            }
            for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
                String.format(Locale.getDefault(), "| %s", config.SSID);
                if (TextUtils.equals(config.SSID, String.format(Locale.getDefault(), "\"%s\"", SSID))) {
                    return config;
                }
            }
        } catch (Exception e) {
            // DO NOTHING.
        }
        return null;
    }

    /**
     * Only WIFI_STATE_ENABLED counts; the enabling, disabling and unknown states all give false.
     */
    public static boolean isWifiEnabled(Context context) {
        boolean result = false;
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager == null) {
                return false;
            }
            result = manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Checks the active network's transport rather than the radio state, so Wi-Fi switched on
     * while another network is active gives false.
     */
    public static boolean isConnectedToWifi(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }

            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (networkCapabilities == null) {
                return false;
            }

            networkCapabilities.toString();

            return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception e) {
            // DO NOTHING.
        }
        return false;
    }

    /**
     * On Android 10 and up removes the app's suggestion for the SSID, 0 meaning success. On older
     * versions a missing saved network counts as success, so connectWifi can go on; otherwise the
     * network is disabled, then removed, and only the removal result is returned.
     */
    public static boolean forgetWifi(Context context, String SSID) {
        boolean result = false;

        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager == null) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                WifiNetworkSuggestion suggestion = new WifiNetworkSuggestion.Builder()
                        .setSsid(SSID)
                        .build();
                int resultCode = manager.removeNetworkSuggestions(Collections.singletonList(suggestion));
                String.format(Locale.getDefault(), "RemoveNetworkSuggestions \"%s\" return %d", SSID, resultCode);
                result = resultCode == 0;
                return result;
            }

            WifiConfiguration configuration = findConfiguredNetwork(context, SSID);
            if (configuration == null) {
                String.format(Locale.getDefault(), "Missing network \"%s\"!", SSID);
                return true;
            }

            final boolean disableResult = manager.disableNetwork(configuration.networkId);
            String.format(Locale.getDefault(), "DisableNetwork %s %s", configuration.SSID, disableResult ? "success" : "failed!");

            final boolean removeResult = manager.removeNetwork(configuration.networkId);
            String.format(Locale.getDefault(), "RemoveNetwork %s %s", configuration.SSID, !removeResult ? "failed!" : "success");
            result = removeResult;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }
}
