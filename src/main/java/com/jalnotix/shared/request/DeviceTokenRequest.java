/*
 * Serializable request carrying one device token string, stored and returned unchanged without any
 * check.
 */
package com.jalnotix.shared.request;

import java.io.Serializable;

public class DeviceTokenRequest implements Serializable {

	private static final long serialVersionUID = 2781449617153090146L;

	private String deviceToken;

	public String getDeviceToken() { return deviceToken; }

	public void setDeviceToken(String deviceToken) { this.deviceToken = deviceToken; }
}
