package com.elrifen.library.model;

/**
 * The secrets a pairing reads from the lock: system id and the two passwords.
 */
public class AlfredLockAccessData {
    private String systemID;
    private String password1;
    private String password2;

    public String getSystemID() {
        return systemID;
    }

    public void setSystemID(String systemID) {
        this.systemID = systemID;
    }

    public String getPassword1() {
        return password1;
    }

    public void setPassword1(String password1) {
        this.password1 = password1;
    }

    public String getPassword2() {
        return password2;
    }

    public void setPassword2(String password2) {
        this.password2 = password2;
    }
}
