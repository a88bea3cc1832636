package com.jalnotix.shared.dto;

/**
 * The "CURD" operations involved in a service
 *
 */
public enum Operation{
	/**
	 * Passed to validate(Operation). The validate methods here only forward it to super and do not
	 * branch on it.
	 */
	CREATE,
	UPDATE,
	DELETE,
	GET,
	;
}
