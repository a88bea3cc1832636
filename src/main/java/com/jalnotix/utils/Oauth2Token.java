/*
 * Immutable token holder whose fields are set once by the five-argument constructor; the shorter
 * constructors leave every unset field null. The fixed serialVersionUID keeps serialized forms
 * readable as long as the fields stay compatible.
 */
package com.jalnotix.utils;

import java.io.Serializable;

/**
 * Holds OAuth2 token data: access token, token type, refresh token, expiry
 * and scope.
 */
public class Oauth2Token implements Serializable {

	private static final long serialVersionUID = -1006360265879353131L;
	private final String access_token;
	private final String token_type;
	private final String refresh_token;
	/**
	 * Stored exactly as given and null when unknown; no absolute expiry time is computed from it.
	 */
	private final Long expires_in;
	private final String scope;

	public Oauth2Token() {
		this(null, null, null, null, null);
	}

	public Oauth2Token(String token) {
		this(token, null, null, null, null);
	}

	public Oauth2Token(String access_token, String token_type,
			String refresh_token, Long expires_in, String scope) {
		this.access_token = access_token;
		this.token_type = token_type;
		this.scope = scope;
		this.refresh_token = refresh_token;
		this.expires_in = expires_in;
	}

	public String getAccess_token() {
		return access_token;
	}

	public String getToken_type() {
		return token_type;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public Long getExpires_in() {
		return expires_in;
	}

	public String getScope() {
		return scope;
	}
}
