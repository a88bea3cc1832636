package com.jalnotix.shared.dto;

/**
 * Owner or link reference
 *
 */
public enum OwnershipType{
    /**
     * OWN marks the owner itself, and LINK marks only a reference.
     */
    OWN,
    LINK,
}
