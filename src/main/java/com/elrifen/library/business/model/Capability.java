package com.elrifen.library.business.model;

import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

public class Capability<V> {

    @SerializedName("range")
    private String ranges;

    @SerializedName("enable")
    private int support;

    @SerializedName("value")
    private JsonPrimitive value;

    public String getRanges() {
        return ranges;
    }

    /**
     * Erasure leaves V without its real type at run time, so the caller names it.
     */
    public V getValue(Class<V> type) {
        Gson gson = new Gson();
        return gson.fromJson(value, type);
    }

    /**
     * Only enable == 1 counts as supported.
     */
    public boolean isSupport() {
        return support == 1;
    }

}
