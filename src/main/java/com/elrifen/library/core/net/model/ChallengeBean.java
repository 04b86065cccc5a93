package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson holder for three key strings, exposed as public fields: client public, client secret and
 * server public.
 */
public class ChallengeBean {
    @SerializedName(value = "clientPubKey")
    public String clientPubKey;

    @SerializedName(value = "clientSecretKey")
    public String clientSecretKey;

    @SerializedName(value = "serverPubKey")
    public String serverPubKey;

}
