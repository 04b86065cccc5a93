package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target for one ally entry, holding its code, name and username under JSON keys of the same
 * names. It has getters only, so its values come solely from deserialization.
 */
public class AllyBean {
    @SerializedName(value = "allyCode")
    private String allyCode;
    @SerializedName(value = "allyName")
    private String allyName;
    @SerializedName(value = "username")
    private String username;

    public String getAllyCode() {
        return allyCode;
    }

    public String getAllyName() {
        return allyName;
    }

    public String getUsername() {
        return username;
    }
}
