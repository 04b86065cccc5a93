package com.elrifen.library.api;

import com.elrifen.library.net.Services;

public final class SdkInitializer {
    /**
     * Installs every Services endpoint. It must run before anything reads Services, such as
     * SdkInitCallback or ServerConfigCallback.
     */
    public static void initialize() {
        Services.sessionConfig = SdkUrlProvider.getInstance();
        Services.deviceInfo = TimeZoneApi.getInstance();
        Services.networkState = AuthEndpoints.getInstance();
        Services.signer = KdsLockApi.getInstance();
        Services.cacheStore = DeviceUnbindApi.getInstance();
        Services.tokenStore = DeviceInfoApi.getInstance();
        Services.accountStore = DeviceApiSingleton.getInstance();
        Services.appState = KeepAliveApi.getInstance();
    }
}
