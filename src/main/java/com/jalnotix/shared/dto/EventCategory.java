/*
 * Six constants used to categorize events.
 */
package com.jalnotix.shared.dto;

public enum EventCategory {
    INTERNAL, CITY, FESTIVAL, LANDMARK, UNIVERSITY, USER
}
