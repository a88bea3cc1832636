package com.jalnotix.shared.dto;

/**
 * Possible role status state for a user with respect to a scope upon which the user has role
 */
public enum ScopeRoleStatus {
    /**
     * Paired with ScopeRole in ScopeUserItem, alongside an optional invitationId.
     */
    ADDED,
    REQUESTED,
}
