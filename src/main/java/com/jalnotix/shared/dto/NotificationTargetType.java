package com.jalnotix.shared.dto;

/**
 * Type of the target for a complex notification
 *
 */
public enum NotificationTargetType {
    /**
     * These are the values held in NotificationTarget.type.
     */
    EVENT,
    MEDIA,
    SCOPE,
    MIXED, // Refer to multiple objects that cannot be meaningfully represented with one name
}
