/*
 * Holds one time zone record as a plain mutable object: an optional row id, a version string, a
 * zone name, UTC and GMT text, an integer zone number and a string of names. TimeZoneBeanDBDao
 * builds instances from cursor rows with the full constructor or fills them through the setters,
 * and reads them back through the getters when binding insert or update statements.
 */
package com.elrifen.library.core.model;

public class TimeZoneBeanDB {

    /**
     * Stays null for a record that has not been stored; the DAO then inserts without an id and
     * writes the new row id back here.
     */
    private Long id;
    /** 数据库版本 */
    private String version;
    /** 时区名字 */
    private String tzName;
    /** UTC */
    private String tzUTC;
    /** GMT */
    private String tzGMT;
    /** Tz属于第几个时区 */
    private int tzValue;
    /** Tz属于第几个时区的若干个时区名字 */
    private String tzString;

    public TimeZoneBeanDB(){}

    public TimeZoneBeanDB(String version, String tzName, String tzUTC, String tzGMT, int tzValue,String tzString){
        this.version = version;
        this.tzName = tzName;
        this.tzUTC = tzUTC;
        this.tzGMT = tzGMT;
        this.tzValue = tzValue;
        this.tzString = tzString;
    }

    public TimeZoneBeanDB(Long id, String version, String tzName, String tzUTC, String tzGMT, int tzValue,String tzString){
        this.id = id;
        this.version = version;
        this.tzName = tzName;
        this.tzUTC = tzUTC;
        this.tzGMT = tzGMT;
        this.tzValue = tzValue;
        this.tzString = tzString;
    }

    public Long getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getTzName() {
        return tzName;
    }

    public String getTzUTC() {
        return tzUTC;
    }

    public String getTzGMT() {
        return tzGMT;
    }

    public int getTzValue() {
        return tzValue;
    }

    public String getTzString() {
        return tzString;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTzName(String tzName) {
        this.tzName = tzName;
    }

    public void setTzUTC(String tzUTC) {
        this.tzUTC = tzUTC;
    }

    public void setTzGMT(String tzGMT) {
        this.tzGMT = tzGMT;
    }

    public void setTzValue(int tzValue) {
        this.tzValue = tzValue;
    }

    public void setTzString(String tzString) {
        this.tzString = tzString;
    }
}
