/*
 * Three subscribe status constants: subscribed, own and none.
 */
package com.jalnotix.shared.dto;

public enum EventSubscribeStatus {
    SUBSCRIBED, OWN, NONE;
}
