/*
 * Holds one district record as a plain mutable object: an optional row id, a version string, a
 * zone name, UTC text and nine per-language district names. TimeZoneDistrictDBDao creates
 * instances from cursor rows with the full constructor or fills them through the setters, and
 * reads the getters when binding statements.
 */
package com.elrifen.library.core.model;

public class TimeZoneDistrictDB {

    /**
     * Null until stored; the DAO's insert leaves it out, so SQLite assigns the key, and then
     * writes the row id back here.
     */
    private Long id;
    /** 数据版本 */
    private String version;
    /** 时区id */
    private String tzName;
    /** 时区UTC */
    private String tzUtc;
    /** 英语国家地区名字 */
    private String en;
    /** 中文国家地区名字 */
    private String zh;
    /** 日文国家地区名字 */
    private String jp;
    /** 德文国家地区名字 */
    private String de;
    /** 法语国家地区名字 */
    private String fr;
    /** 意大利国家地区名字 */
    private String it;
    /** 西班牙国家地区名字 */
    private String es;
    /** 葡萄牙国家地区名字 */
    private String pt;
    /** 韩语国家地区名字 */
    private String ko;

    /**
     * Leaves every field null, for the DAO to fill through setters.
     */
    public TimeZoneDistrictDB() {
    }

    /**
     * Omits id, so hasKey is false and the DAO treats the record as not yet stored.
     */
    public TimeZoneDistrictDB(String version, String tzName, String tzUtc, String en, String zh, String jp, String de, String fr, String it, String es, String pt, String ko) {
        this.version = version;
        this.tzName = tzName;
        this.tzUtc = tzUtc;
        this.en = en;
        this.zh = zh;
        this.jp = jp;
        this.de = de;
        this.fr = fr;
        this.it = it;
        this.es = es;
        this.pt = pt;
        this.ko = ko;
    }

    /**
     * readEntity passes cursor columns 0 to 12 in this exact order, so reordering these parameters
     * silently swaps fields of the same type.
     */
    public TimeZoneDistrictDB(Long id, String version, String tzName, String tzUtc, String en, String zh, String jp, String de, String fr, String it, String es, String pt, String ko) {
        this.id = id;
        this.version = version;
        this.tzName = tzName;
        this.tzUtc = tzUtc;
        this.en = en;
        this.zh = zh;
        this.jp = jp;
        this.de = de;
        this.fr = fr;
        this.it = it;
        this.es = es;
        this.pt = pt;
        this.ko = ko;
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

    public String getTzUtc() {
        return tzUtc;
    }

    public String getEn() {
        return en;
    }

    public String getZh() {
        return zh;
    }

    public String getJp() {
        return jp;
    }

    public String getDe() {
        return de;
    }

    public String getFr() {
        return fr;
    }

    public String getIt() {
        return it;
    }

    public String getEs() {
        return es;
    }

    public String getPt() {
        return pt;
    }

    public String getKo() {
        return ko;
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

    public void setTzUtc(String tzUtc) {
        this.tzUtc = tzUtc;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public void setZh(String zh) {
        this.zh = zh;
    }

    public void setJp(String jp) {
        this.jp = jp;
    }

    public void setDe(String de) {
        this.de = de;
    }

    public void setFr(String fr) {
        this.fr = fr;
    }

    public void setIt(String it) {
        this.it = it;
    }

    public void setEs(String es) {
        this.es = es;
    }

    public void setPt(String pt) {
        this.pt = pt;
    }

    public void setKo(String ko) {
        this.ko = ko;
    }
}
