package com.elrifen.library.core.net.model;

/**
 * State of a sub-device pairing request: 0 pending, 1 done, 2 failed.
 */
public class SubdeviceResultBean {
    private int status;

    public int getStatus() {
        return status;
    }
}
