/*
 * Holds a shared base URL for device requests behind one lazily created instance.
 */
package com.elrifen.library.api;

import com.elrifen.library.net.BaseApiClient;

public final class DeviceApiSingleton extends BaseApiClient {

    public static String baseUrl;
    /**
     * volatile lets the double-checked getInstance skip the lock once the instance is set, while
     * other threads still see a fully built object.
     */
    public static volatile DeviceApiSingleton instance;

    public static DeviceApiSingleton getInstance() {
        if (instance == null) {
            synchronized (DeviceApiSingleton.class) {
                if (instance == null) {
                    instance = new DeviceApiSingleton();
                }
            }
        }
        return instance;
    }

    @Override
    public final String getBaseUrl() {
        return baseUrl;
    }

    public final void setBaseUrl(String url) {
        baseUrl = url;
    }

}
