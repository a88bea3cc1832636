package com.jalnotix.shared.response;

/**
 * The result of an operation; any code but OK is shown as an unknown error.
 */
public enum PantoErrorCode {
	OK, UNKNOWN
}
