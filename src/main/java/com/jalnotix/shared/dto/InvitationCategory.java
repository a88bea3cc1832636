/*
 * Three constants for what an Invitation refers to, stored in its category field.
 */
package com.jalnotix.shared.dto;

public enum InvitationCategory {
	EVENT, FRIEND, SCOPE
}
