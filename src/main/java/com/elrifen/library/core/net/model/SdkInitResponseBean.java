package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target for the SDK init response: a vendor string, a guest key and an sdcUrl address. The
 * fields are public and also have getters.
 */
public class SdkInitResponseBean {
    @SerializedName("vendor")
    public String vendor;

    @SerializedName("guestKey")
    public String guestKey;

    @SerializedName("sdcUrl")
    public String sdcURL;

    public String getGuestKey() {
        return guestKey;
    }

    public String getVendor() {
        return vendor;
    }

    public String getSdcURL() {
        return sdcURL;
    }
}
