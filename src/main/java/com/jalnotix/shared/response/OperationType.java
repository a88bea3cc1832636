/*
 * Operation kinds that ScopeResponse and TokenResponse pass with a user id into SimpleResponse.
 */
package com.jalnotix.shared.response;

public enum OperationType {
	
	ADD,DELETE,UPDATE,SHARE,NOCHANGE
}
