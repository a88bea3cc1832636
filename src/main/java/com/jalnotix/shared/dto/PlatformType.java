/*
 * Mobile operating systems a client runs: iOS or Android.
 */
package com.jalnotix.shared.dto;

public enum PlatformType{
	IOS,
	ANDROID;
}
