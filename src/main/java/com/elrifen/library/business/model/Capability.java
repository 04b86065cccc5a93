package com.elrifen.library.business.model;

import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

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
     * Erasure leaves TypeToken<V> without the real type, so Gson decodes by the primitive's own
     * kind; numbers, for example, come back as Double.
     */
    @SuppressWarnings("unchecked")
    public V getValue() {
        Gson gson = new Gson();
        return gson.fromJson(value, new TypeToken<V>() {
        }.getType());
    }

    /**
     * Only enable == 1 counts as supported.
     */
    public boolean isSupport() {
        return support == 1;
    }

}
