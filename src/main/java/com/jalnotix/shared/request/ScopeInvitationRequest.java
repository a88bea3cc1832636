/*
 * Adds a ScopeRole to the invitee-id request, so one body names both whom to invite and with which
 * role.
 */
package com.jalnotix.shared.request;

import com.jalnotix.shared.dto.ScopeRole;

public class ScopeInvitationRequest extends InvitationRequest {

	private static final long serialVersionUID = 8978669171099728244L;

	private ScopeRole role;

	public ScopeRole getRole() {
		return this.role;
	}

	public void setRole(ScopeRole role) {
		this.role = role;
	}

}
