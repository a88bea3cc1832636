/*
 * Two-way answer to a request: deny or accept.
 */
package com.jalnotix.shared.dto;

public enum ResponseType {
    DENY,
    ACCEPT,
}
