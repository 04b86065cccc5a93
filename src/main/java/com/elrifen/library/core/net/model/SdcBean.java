package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson wrapper that unpacks the "appConfig" object into an SdcConfig.
 */
public class SdcBean {
    @SerializedName("appConfig")
    private SdcConfig config;

    public SdcConfig getConfig() {
        return config;
    }
}
