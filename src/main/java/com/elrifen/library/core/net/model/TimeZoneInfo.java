/*
 * Read-only holder for a versioned time-zone table, keeping a list of zones and a list of
 * districts side by side, with no setters.
 */
package com.elrifen.library.core.net.model;

import java.util.List;

/**
 * The cloud's time-zone table of one version.
 */
public class TimeZoneInfo {
    private String version;
    private List<TimeZoneBean> timeZoneBeans;
    private List<TimeZoneDistrict> timeZoneDistricts;

    public String getVersion() {
        return version;
    }

    /**
     * The stored list itself is returned, not a copy, so a caller's changes show here; it is null
     * if never filled.
     */
    public List<TimeZoneBean> getTimeZoneBeans() {
        return timeZoneBeans;
    }

    public List<TimeZoneDistrict> getTimeZoneDistricts() {
        return timeZoneDistricts;
    }
}
