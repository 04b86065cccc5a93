/*
 * Deprecated holder for a gateway URL and a lock device URL, with plain getters and setters, no
 * validation, and both fields null until set.
 */
package com.elrifen.library.model;

@Deprecated
public class SdcUrlConfig {
	private String gatewayURL;
	private String lockDevURL;
	
	public String getGatewayURL() {
		return gatewayURL;
	}
	
	public String getLockDevURL() {
		return lockDevURL;
	}
	
	public void setGatewayURL(String gatewayURL) {
		this.gatewayURL = gatewayURL;
	}
	
	public void setLockDevURL(String lockDevURL) {
		this.lockDevURL = lockDevURL;
	}
}
