/*
 * Gson data holder for one time-zone entry read from JSON: one display string for each language
 * key (en, ja, zh, ko, ar, fr, es, de, pt) plus the tzName, tzValue and tzGmt keys. There are no
 * setters or constructor arguments, so Gson fills the private fields by reflection and callers
 * only read them through the getters. A key absent from the JSON leaves its String field null and
 * leaves value at 0.
 */
package com.elrifen.library.business.model;

import com.google.gson.annotations.SerializedName;

public class TimeZoneJson {
    @SerializedName("en")
    private String english;// English
    @SerializedName("ja")
    private String japanese;// Nihongo
    @SerializedName("zh")
    private String chinese;// Chinese
    @SerializedName("ko")
    private String korean;// Korean
    @SerializedName("ar")
    private String argentina;// Argentina
    @SerializedName("fr")
    private String french;// French
    @SerializedName("es")
    private String spanish;// Spanish
    @SerializedName("de")
    private String deutsch;// Deutsch
    @SerializedName("pt")
    private String portuguese;// Portuguese
    @SerializedName("tzName")
    private String name;
    /**
     * Held as a Java int, so a JSON number with a fractional part or one outside int range makes
     * Gson fail the parse instead of rounding it.
     */
    @SerializedName("tzValue")
    private int value;
    @SerializedName("tzGmt")
    private String gmt;

    public String getEnglish() {
        return english;
    }

    public String getJapanese() {
        return japanese;
    }

    public String getChinese() {
        return chinese;
    }

    public String getKorean() {
        return korean;
    }

    public String getArgentina() {
        return argentina;
    }

    public String getFrench() {
        return french;
    }

    public String getSpanish() {
        return spanish;
    }

    public String getDeutsch() {
        return deutsch;
    }

    public String getPortuguese() {
        return portuguese;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public String getGMT() {
        return gmt;
    }
}
