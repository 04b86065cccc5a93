/*
 * Base request bean whose only JSON field, "request", carries the command name that subclasses
 * pass to the constructor.
 */
package com.elrifen.library.business.wifidev.model;

import com.google.gson.annotations.SerializedName;

public class APConfigRequestBean {
    @SerializedName("request")
    private String request;

    public APConfigRequestBean(String command) {
        this.request = command;
    }
}
