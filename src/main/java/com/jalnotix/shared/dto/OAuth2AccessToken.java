/*
 * Holds an OAuth 2 token response immutably: access token, token type, scope, refresh token and
 * lifetime. The snake_case field and getter names follow the standard token response field names.
 * All fields are final and set only by the constructors, and the shorter constructors pass null
 * for anything they omit.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class OAuth2AccessToken implements Serializable {

  private static final long serialVersionUID = -1006360265879353131L;

  private final String access_token;
  private final String token_type;
  private final String scope;
  private final String refresh_token;
  private final Long expires_in;

  public OAuth2AccessToken() {
    this(null, null, null, null, null);
  }

  public OAuth2AccessToken(String accessToken) {
    this(accessToken, null, null, null, null);
  }

  /**
   * Argument order is access token, type, refresh token, expiresIn, then scope, which differs from
   * the field order.
   */
  public OAuth2AccessToken(String accessToken, String token_type, String refreshToken, Long expiresIn, String scope) {
    this.access_token = accessToken;
    this.token_type = token_type;
    this.scope = scope;
    this.refresh_token = refreshToken;
    this.expires_in = expiresIn;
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
