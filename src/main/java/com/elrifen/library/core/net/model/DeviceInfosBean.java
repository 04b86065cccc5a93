package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson wrapper that unpacks the "infos" array into DeviceInfoBean entries; the list is null when
 * the key is absent.
 */
public class DeviceInfosBean {

    @SerializedName(value = "infos")
    private List<DeviceInfoBean> infos;


    public List<DeviceInfoBean> getInfos() {
        return infos;
    }
}
