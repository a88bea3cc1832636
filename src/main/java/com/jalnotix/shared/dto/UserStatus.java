/*
 * Four account states: ACTIVE, INACTIVE, NEW and TEST.
 */
package com.jalnotix.shared.dto;

public enum UserStatus {
    
    ACTIVE,
    INACTIVE,
    NEW,
    TEST

}
