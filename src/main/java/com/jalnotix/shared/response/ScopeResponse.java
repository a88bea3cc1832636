/*
 * SimpleResponse carrying one Scope, built either from an error code alone or from an operation
 * type and user id plus the affected scope.
 */
package com.jalnotix.shared.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalnotix.shared.dto.Scope;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScopeResponse extends SimpleResponse {

	private static final long serialVersionUID = -4450577184425258062L;

	private Scope scope;

	public ScopeResponse() {
	}

	/**
	 * Error form: only the code goes to SimpleResponse, and scope stays null.
	 */
	public ScopeResponse(PantoErrorCode code) {
		super(code);
	}

	public ScopeResponse(OperationType op, Long userId, Scope scope) {
		super(op, userId);
		this.scope = scope;
	}

	public Scope getScope() {
		return this.scope;
	}

	public void setScope(Scope scope) {
		this.scope = scope;
	}

}
