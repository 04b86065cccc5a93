/*
 * Maps the string command names used in device requests to enum constants and back, with
 * fromCommand returning UNKNOWN when no name matches.
 */
package com.elrifen.library.model;

import android.text.TextUtils;

public enum RequestCommand {
    REQUEST_ACCESS_TOKEN("request-access-token"),
    WIFI_LIST("wifi-list"),
    WIFI_CONFIG("wifi-config"),
    CHECK_MASTERCODE("check-mastercode"),
    CHANGE_MASTERCODE("change-mastercode"),
    UNKNOWN("");

    private String command;

    RequestCommand(String command) {
        this.command = command;
    }

    public String toCommand() {
    	return this.command;
    }

    /**
     * TextUtils.equals does not match null against UNKNOWN's empty string, so a null command
     * reaches UNKNOWN through the fallback.
     */
    public static RequestCommand fromCommand(String command) {
        for (RequestCommand requestCommand : java.util.Arrays.asList(RequestCommand.values())) {
            if (TextUtils.equals(requestCommand.command, command)) {
                return requestCommand;
            }
        }

        return UNKNOWN;
    }
}
