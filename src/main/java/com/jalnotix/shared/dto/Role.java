/*
 * Roles an account can hold across the system.
 */
package com.jalnotix.shared.dto;

public enum Role {
    ADMIN,
    USER,
    PARTNER,
    REPORTER,
    GUEST,
    HELPER,

}
