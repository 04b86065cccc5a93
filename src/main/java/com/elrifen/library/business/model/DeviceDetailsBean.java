/*
 * Gson-mapped detail response in which each named section deserializes into its own bean, while
 * the base and capability sections stay as raw JsonObject. getBaseInfo converts the base section
 * on demand into whatever class the caller asks for.
 */
package com.elrifen.library.business.model;

import com.elrifen.library.core.model.NewVersionBean;
import com.elrifen.library.core.model.TimeConfigBean;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class DeviceDetailsBean {

    @SerializedName("base")
    private JsonObject base;
    @SerializedName("networkConfig")
    private NetworkConfigBean networkConfig;
    @SerializedName("timeConfig")
    private TimeConfigBean timeConfig;
    @SerializedName("newFwversion")
    private NewVersionBean newVersion;
    @SerializedName("capability")
    private JsonObject capability;
    @SerializedName("tfcardConfig")
    private TfCardConfig tfcardConfig;

    public JsonObject getCapability() {
        return capability;
    }

    /**
     * Parses the raw base object with a fresh Gson each call, so an absent base yields null and
     * any parse failure is swallowed and also returns null.
     */
    public <T> T getBaseInfo(Class<T> classOfT) {
        T val;
        try {
            val = new Gson().fromJson(base, classOfT);
        } catch (Exception ex) {
            val = null;
        }
        return val;
    }

    public NetworkConfigBean getNetworkConfig() {
        return networkConfig;
    }

    public NewVersionBean getNewVersion() {
        return newVersion;
    }

    public TfCardConfig getTfcardConfig() {
        return tfcardConfig;
    }

    public TimeConfigBean getTimeConfig() {
        return timeConfig;
    }
}
