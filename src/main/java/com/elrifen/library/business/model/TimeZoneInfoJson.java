/*
 * Wrapper that Gson fills from the "timeZones" JSON array.
 */
package com.elrifen.library.business.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TimeZoneInfoJson {
    @SerializedName("timeZones")
    private List<TimeZoneJson> timezones;

    public List<TimeZoneJson> getTimezones() {
        return timezones;
    }
}
