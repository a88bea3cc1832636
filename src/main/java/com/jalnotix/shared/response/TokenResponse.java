/*
 * SimpleResponse carrying an OAuth2 access token and a username; like ScopeResponse, it is built
 * either from an error code or from an operation, a user id and a token.
 */
package com.jalnotix.shared.response;

import com.jalnotix.shared.dto.OAuth2AccessToken;

public class TokenResponse extends SimpleResponse {

	private static final long serialVersionUID = -4450577184425258062L;

	private OAuth2AccessToken token;
	
	private String username;

	public TokenResponse() {
		
	}
	
	public TokenResponse(PantoErrorCode code) {
		super(code);
	}

	/**
	 * No constructor sets the username; it has to be supplied through setUsername.
	 */
	public TokenResponse(OperationType op, Long userId, OAuth2AccessToken token) {
		super(op, userId);
		this.token = token;
	}

	public OAuth2AccessToken getToken() {
		return token;
	}

	public void setToken(OAuth2AccessToken token) {
		this.token = token;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
