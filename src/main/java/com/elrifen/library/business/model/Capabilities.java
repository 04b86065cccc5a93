/*
 * Abstract Serializable base whose model string is filled by Gson from the JSON key "mode", not
 * "model".
 */
package com.elrifen.library.business.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class Capabilities implements Serializable {

    private static final long serialVersionUID = -6240038490813393267L;

    @SerializedName("mode")
    private String model;

    public String getModel() {
        return model;
    }
}
