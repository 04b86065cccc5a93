/*
 * Holds one time zone entry as a district, a name and an int value, set and read through plain
 * accessors; nothing here checks or converts them, so each value is exactly what the caller
 * stored.
 */
package com.elrifen.library.model;

public class AlfredTimeZone {
    private String tzDistrict;
    private String tzName;
    private int tzValue;

    public String getTzDistrict() {
        return tzDistrict;
    }

    public String getTzName() {
        return tzName;
    }

    public int getTzValue() {
        return tzValue;
    }

    public void setTzDistrict(String tzDistrict) {
        this.tzDistrict = tzDistrict;
    }

    public void setTzName(String tzName) {
        this.tzName = tzName;
    }

    public void setTzValue(int tzValue) {
        this.tzValue = tzValue;
    }
}
