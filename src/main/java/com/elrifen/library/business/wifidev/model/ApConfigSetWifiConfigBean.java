/*
 * Base request for sending Wi-Fi settings, tagged with the WIFI_CONFIG command. The constructor
 * fills in the locale language, the default time zone, the server host and port from SessionState,
 * and the vendor from the current account. Index, channel, ssid, password and token start unset
 * for subclasses or callers to fill. The constructor reads LibraryController's account info, so
 * that info must be available before an instance is created.
 */
package com.elrifen.library.business.wifidev.model;

import com.elrifen.library.model.RequestCommand;
import com.elrifen.library.session.LibraryController;
import com.elrifen.library.session.SessionState;
import com.elrifen.library.util.CommonUtils;
import com.google.gson.annotations.SerializedName;

import java.util.TimeZone;

public abstract class ApConfigSetWifiConfigBean extends APConfigRequestBean {

    @SerializedName("i")
    public int index;

    @SerializedName("ch")
    public int channel;

    @SerializedName("ssid")
    public String ssid;

    @SerializedName("password")
    public String password;

    @SerializedName("token")
    public String token;

    @SerializedName("language")
    public String language; 

    @SerializedName("tz")
    public String tzName; 

    @SerializedName("tzofs")
    public int tzOffset; 

    @SerializedName("sdc")
    public String serverURL; 

    @SerializedName("sdcport")
    public int serverPort; 

    @SerializedName("vendor")
    public String vendor;

    @SerializedName("region")
    public String region;

    public ApConfigSetWifiConfigBean() {
        super(RequestCommand.WIFI_CONFIG.toCommand());
        // -1 marks index and channel as not chosen until they are set.
        index = -1;
        channel = -1;
        ssid = null;
        password = null;
        token = null;
        language = CommonUtils.getCurrentLocale().getLanguage();
        tzName = TimeZone.getDefault().getID();
        // getRawOffset is in milliseconds and ignores daylight saving, so dividing by 1000 gives
        // seconds; for example, UTC+8 gives 28800000 / 1000 = 28800.
        tzOffset = TimeZone.getDefault().getRawOffset() / 1000;
        serverURL = SessionState.getWifiLockServerHost();
        serverPort = SessionState.getWifiLockServerPort();
        vendor = LibraryController.getInstance().getAccountInfo().getVender();
        // Region is fixed to "intl" rather than taken from settings.
        region = "intl";
    }
}
