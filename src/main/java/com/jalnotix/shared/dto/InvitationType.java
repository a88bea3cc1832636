/*
 * Four invitation type constants; Invitation itself stores an InvitationCategory, not this type.
 */
package com.jalnotix.shared.dto;

public enum InvitationType {

    PANTO, SMS, EMAIL, FB
	
}
