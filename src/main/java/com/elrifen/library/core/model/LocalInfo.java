/*
 * Plain mutable holder for a locale, a device id and name, and an integer time zone.
 */
package com.elrifen.library.core.model;

import java.util.Locale;

public class LocalInfo {
	public Locale locale;
	public String deviceId;
	public String deviceName;
    public int timeZone;
}
