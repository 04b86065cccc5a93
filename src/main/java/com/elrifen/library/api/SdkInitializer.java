package com.elrifen.library.api;

import com.elrifen.library.net.Services;

public final class SdkInitializer {
    /**
     * Fills the shared Services fields with each client's singleton. Both init callbacks read
     * these fields, so this must run first; calling it again reassigns the same cached instances.
     */
    public static void initialize() {
        Services.sdkUrlProvider = SdkUrlProvider.getInstance();
        Services.timeZoneApi = TimeZoneApi.getInstance();
        Services.authEndpoints = AuthEndpoints.getInstance();
        Services.kdsLockApi = KdsLockApi.getInstance();
        Services.deviceUnbindApi = DeviceUnbindApi.getInstance();
        Services.deviceInfoApi = DeviceInfoApi.getInstance();
        Services.deviceApi = DeviceApiSingleton.getInstance();
        Services.keepAliveApi = KeepAliveApi.getInstance();
    }
}
