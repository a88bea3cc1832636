/*
 * Serializable request naming an invitee by numeric id; the no-argument constructor leaves the id
 * null so a deserializer can fill it through the setter.
 */
package com.jalnotix.shared.request;

import java.io.Serializable;

public class InvitationRequest implements Serializable {

	private static final long serialVersionUID = 782894390861089670L;
	private Long inviteeId;

	public InvitationRequest() {
	}
	
	public InvitationRequest(Long id) {
		this.inviteeId = id;
	}

	public Long getInviteeId() {
		return inviteeId;
	}

	public void setInviteeId(Long inviteeId) {
		this.inviteeId = inviteeId;
	}

}
