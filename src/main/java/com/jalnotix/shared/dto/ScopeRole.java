package com.jalnotix.shared.dto;

/**
 * The possible roles of users with respect to a scope
 */
public enum ScopeRole {
	/**
	 * Stored per user in Scope.scopeRole and ScopeUserItem.scopeRole.
	 */
	OWN,
	ADMIN,
	VIEW,
}
