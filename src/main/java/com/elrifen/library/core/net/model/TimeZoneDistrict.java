/*
 * Mutable holder for one district's label strings: a name, a UTC label and one field per language,
 * each read and written through its own plain getter and setter pair.
 */
package com.elrifen.library.core.net.model;

/**
 * A time-zone district with its name in each supported language.
 */
public class TimeZoneDistrict {
    private String name;
    private String UTC;
    /**
     * Each language field stands alone; one that is never set stays null, since nothing here falls
     * back to name or english.
     */
    private String english;
    private String chinese;
    private String japanese;
    private String deutsch;
    private String french;
    private String italian;
    private String spanish;
    private String portuguese;
    private String korean;

    public String getName() {
        return name;
    }

    /**
     * Setters store the argument exactly as given, with no trimming, check or null guard, so
     * passing null clears the field.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getUTC() {
        return UTC;
    }

    public void setUTC(String UTC) {
        this.UTC = UTC;
    }

    public String getEnglish() {
        return english;
    }

    public void setEnglish(String english) {
        this.english = english;
    }

    public String getChinese() {
        return chinese;
    }

    public void setChinese(String chinese) {
        this.chinese = chinese;
    }

    public String getJapanese() {
        return japanese;
    }

    public void setJapanese(String japanese) {
        this.japanese = japanese;
    }

    public String getDeutsch() {
        return deutsch;
    }

    public void setDeutsch(String deutsch) {
        this.deutsch = deutsch;
    }

    public String getFrench() {
        return french;
    }

    public void setFrench(String french) {
        this.french = french;
    }

    public String getItalian() {
        return italian;
    }

    public void setItalian(String italian) {
        this.italian = italian;
    }

    public String getSpanish() {
        return spanish;
    }

    public void setSpanish(String spanish) {
        this.spanish = spanish;
    }

    public String getPortuguese() {
        return portuguese;
    }

    public void setPortuguese(String portuguese) {
        this.portuguese = portuguese;
    }

    public String getKorean() {
        return korean;
    }

    public void setKorean(String korean) {
        this.korean = korean;
    }
}
