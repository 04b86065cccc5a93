package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * Service configuration that Gson parses from the appConfig object: links for the agreement,
 * product, help and privacy pages, plus base addresses of several API servers. The server fields
 * carry built-in defaults. The page links and wifiLockUrl have none and stay null when absent.
 */
public class SdcConfig {

    @SerializedName("agreementUrl")
    private String agreementURL;

    @SerializedName("productUrl")
    private String factoryURL;

    @SerializedName("helpUrl")
    private String helpURL;

    @SerializedName("privacyUrl")
    private String privacyURL;

    /**
     * The class has a no-argument constructor, so Gson runs these initializers, and any server key
     * missing from the JSON keeps its default.
     */
    @SerializedName("uacUrl")
    private String uacServer = "https://uac-us.service.example/api";

    @SerializedName("lockUrl")
    private String devServer = "https://lock-us-gw.service.example/api";

    @SerializedName("gatewayUrl")
    private String gatewayServer = "https://hub-us-gw.service.example/api";

    @SerializedName("emcUrl")
    private String emcServer = "https://emc.service.example/api";

    @SerializedName("fwVersionCheckUrl")
    private String upgradeServer = "https://appstore.service.example/api";

    @SerializedName("logServerUrl")
    private String logServer = "https://auth.service.example/api";

    /**
     * Unlike the other defaults, this value has no scheme and ends with a port number.
     */
    @SerializedName("devSdcUrl")
    private String apServerURL = "sdc-na-inl.service.example/api:443";

    @SerializedName("wifiLockUrl")
    private String wifiLockURL;

    public String getAgreementURL() {
        return agreementURL;
    }

    public String getFactoryURL() {
        return factoryURL;
    }

    public String getHelpURL() {
        return helpURL;
    }

    public String getPrivacyURL() {
        return privacyURL;
    }

    public String getUacServer() {
        return uacServer;
    }

    public String getDevServer() {
        return devServer;
    }

    public String getGatewayServer() {
        return gatewayServer;
    }

    public String getEmcServer() {
        return emcServer;
    }

    public String getUpgradeServer() {
        return upgradeServer;
    }

    public String getLogServer() {
        return logServer;
    }

    public String getApServerURL() {
        return apServerURL;
    }

    public String getWifiLockURL() {
        return wifiLockURL;
    }
}
