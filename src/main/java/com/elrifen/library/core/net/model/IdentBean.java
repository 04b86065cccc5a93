package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson holder for the "allies" array, parsed into AllyBean entries.
 */
public class IdentBean {
    @SerializedName(value = "allies")
    public List<AllyBean> allies;
}
