package com.jalnotix.shared.request;

import com.jalnotix.shared.dto.ServiceProvider;

import java.io.Serializable;

/**
 * Signs up or binds through a sign-in service: providerId is the user's id there and
 * providerToken the access token it issued.
 */
public class TokenSignupRequest implements Serializable {

	private static final long serialVersionUID = 8232458829216389440L;

	private String email;
	private String name;
	private ServiceProvider provider;
	private String providerId;
	private String providerToken;

	public String getEmail() { return email; }

	public void setEmail(String email) { this.email = email; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public ServiceProvider getProvider() { return provider; }

	public void setProvider(ServiceProvider provider) { this.provider = provider; }

	public String getProviderId() { return providerId; }

	public void setProviderId(String providerId) { this.providerId = providerId; }

	public String getProviderToken() { return providerToken; }

	public void setProviderToken(String providerToken) { this.providerToken = providerToken; }
}
