/*
 * A selectable time zone entry is built either from server JSON or from a database row. It copies
 * the zone name, UTC label and localized district names into the TimeZoneDistrict fields. It adds
 * a numeric zone value and a chosen flag, and convert turns it into an AlfredTimeZone using the
 * English district.
 */
package com.elrifen.library.business.model;

import com.elrifen.library.core.model.TimeZoneDistrictDB;
import com.elrifen.library.core.net.model.TimeZoneDistrict;
import com.elrifen.library.model.AlfredTimeZone;

public class TimeZoneItem extends TimeZoneDistrict {

    /**
     * Set to -1 for entries built from the database, which carries no value.
     */
    private int tzValue;

    /**
     * Selection state, false at construction.
     */
    private boolean chosen;

    public TimeZoneItem(TimeZoneJson timeZoneJson) {
        super();
        setName(timeZoneJson.getName());
        setUTC(timeZoneJson.getGMT());
        setEnglish(timeZoneJson.getEnglish());
        setChinese(timeZoneJson.getChinese());
        setJapanese(timeZoneJson.getJapanese());
        setDeutsch(timeZoneJson.getDeutsch());
        setFrench(timeZoneJson.getFrench());
        setItalian(timeZoneJson.getEnglish());
        setSpanish(timeZoneJson.getSpanish());
        setPortuguese(timeZoneJson.getPortuguese());
        setKorean(timeZoneJson.getKorean());
        // Only the JSON source supplies a zone value.
        tzValue = timeZoneJson.getValue();
        chosen = false;
    }

    public TimeZoneItem(TimeZoneDistrictDB timeZoneDistrictDB) {
        setName(timeZoneDistrictDB.getTzName());
        setUTC(timeZoneDistrictDB.getTzUtc());
        setEnglish(timeZoneDistrictDB.getEn());
        setChinese(timeZoneDistrictDB.getZh());
        setJapanese(timeZoneDistrictDB.getJp());
        setDeutsch(timeZoneDistrictDB.getDe());
        setFrench(timeZoneDistrictDB.getFr());
        setItalian(timeZoneDistrictDB.getIt());
        setSpanish(timeZoneDistrictDB.getEs());
        setPortuguese(timeZoneDistrictDB.getPt());
        setKorean(timeZoneDistrictDB.getKo());
        tzValue = -1;
        chosen = false;
    }

    /**
     * The English name is used as the district whatever the UI language; a database-built item
     * passes -1 as its value.
     */
    public AlfredTimeZone convert() {
        AlfredTimeZone timezone = new AlfredTimeZone();
        timezone.setTzName(getName());
        timezone.setTzValue(getTzValue());
        timezone.setTzDistrict(getEnglish());
        return timezone;
    }

    public int getTzValue() {
        return tzValue;
    }

    public boolean isChosen() {
        return chosen;
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
    }

    public void setTzValue(int tzValue) {
        this.tzValue = tzValue;
    }

    public String showArea() {
        // The area shown is the UTC label, and showName below uses the English name.
        return getUTC();
    }

    public String showName() {
        return getEnglish();
    }
}
