package com.elrifen.library.core.net.model;

/**
 * One time zone: name, UTC and GMT labels, offset value and display string.
 */
public class TimeZoneBean {
    private String name;
    private String UTC;
    private String GMT;
    private int value;
    private String string;

    public String getName() {
        return name;
    }

    public String getUTC() {
        return UTC;
    }

    public String getGMT() {
        return GMT;
    }

    public int getValue() {
        return value;
    }

    public String getString() {
        return string;
    }
}
