/*
 * Base response bean holding the "response" command name from JSON; subclasses add their own
 * result fields.
 */
package com.elrifen.library.business.wifidev.model;

import com.google.gson.annotations.SerializedName;

public class APConfigResponseBean {
    @SerializedName("response")
    private String command;

    public String getCommand() {
        return command;
    }
}
