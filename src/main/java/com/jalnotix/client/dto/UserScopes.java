package com.jalnotix.client.dto;

import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeUser;

import java.util.List;

/**
 * A user's scope list page: the owner and the scopes.
 */
public class UserScopes
{
	private ScopeUser user;
	private List<Scope> scopes;

	public ScopeUser getUser() { return user; }

	public void setUser(ScopeUser user) { this.user = user; }

	public List<Scope> getScopes() { return scopes; }

	public void setScopes(List<Scope> scopes) { this.scopes = scopes; }
}
