/*
 * Wraps the ResponseType outcome of an invitation; the no-argument constructor leaves it null for
 * deserializers, the other sets it directly.
 */
package com.jalnotix.shared.response;

import com.jalnotix.shared.dto.ResponseType;

public class InvitationResponse {
	private ResponseType response;

	public InvitationResponse() {
	}
	
	public InvitationResponse(ResponseType type) {
		this.response = type;
	}

	public ResponseType getResponse() {
		return response;
	}

	public void setResponse(ResponseType response) {
		this.response = response;
	}

}
