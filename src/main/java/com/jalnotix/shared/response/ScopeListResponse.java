/*
 * Extends ResponseList with the ScopeUser who owns the listed page, so a page of scopes travels
 * together with its owner.
 */
package com.jalnotix.shared.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeUser;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScopeListResponse extends ResponseList implements Serializable {
	
	private static final long serialVersionUID = 6023552628026494589L;
	private ScopeUser pageOwner;

	public ScopeListResponse() {
	}

	/**
	 * The superclass builds the Metadata and data from the page; only the owner is stored here.
	 */
	public ScopeListResponse(Page<Scope> page, ScopeUser pageOwner) {
		super(page);
		this.pageOwner = pageOwner;
	}

	public ScopeUser getPageOwner() {
		return this.pageOwner;
	}

	public void setPageOwner(ScopeUser pageOwner) {
		this.pageOwner = pageOwner;
	}

	
}
