/*
 * Tags what the string inside a ResponseValue holds: a Long or a String.
 */
package com.jalnotix.shared.response;

public enum ResponseValueType {
	Long, String
}
