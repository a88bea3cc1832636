/*
 * Push delivery channels: Apple push, its sandbox, and GCM.
 */
package com.jalnotix.shared.dto;

public enum Platform {
	APNS,
	APNS_SANDBOX,
	GCM,
}
