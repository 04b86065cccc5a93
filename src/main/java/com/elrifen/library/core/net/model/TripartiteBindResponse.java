package com.elrifen.library.core.net.model;

/**
 * The bind token the cloud issues for binding a device over its access point.
 */
public class TripartiteBindResponse {
    private String token;

    public String getToken() {
        return token;
    }
}
