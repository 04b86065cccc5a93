/*
 * Holds one time-zone choice as read from JSON: an integer under tzValue, a display name under
 * tzName, and a district text under tzDistrict that is kept in the field called english. The
 * setters allow building or editing one in code.
 */
package com.elrifen.library.core.model;

import com.google.gson.annotations.SerializedName;

public class TimeConfigBean {

    @SerializedName("tzValue")
    private int value;

    @SerializedName("tzName")
    private String name;

    @SerializedName("tzDistrict")
    private String english;

    public String getEnglish() {
        return english;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public void setEnglish(String english) {
        this.english = english;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
