package com.jalnotix.shared.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalnotix.shared.dto.Scope;

/**
 * A page of a scope's media, with the scope itself.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageListResponse extends ResponseList {

	private static final long serialVersionUID = 6090424283659004734L;

	private Scope scope;

	public Scope getScope() { return scope; }
}
