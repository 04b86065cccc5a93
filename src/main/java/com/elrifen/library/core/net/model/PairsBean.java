package com.elrifen.library.core.net.model;

/**
 * Plain holder for one pair entry. It has no SerializedName annotations, so Gson matches the JSON
 * keys to the field names exactly.
 */
public class PairsBean {
    public String respondId;
    public String whistleId;
}
